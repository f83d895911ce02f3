// Stand-in for the host platform: TypesContainer, written from its callers.
package kd.bos.dataentity;

/** Finds a class by name. */
public class TypesContainer {
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }
}
