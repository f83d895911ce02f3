// Stand-in for the host platform: TypesContainer, written from its callers.
package kd.bos.dataentity;

public class TypesContainer {
}
