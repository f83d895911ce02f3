// Stand-in for the host platform: ThreadLocals, written from its callers.
package kd.bos.util;

/** Creates thread locals. */
public class ThreadLocals {
    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
