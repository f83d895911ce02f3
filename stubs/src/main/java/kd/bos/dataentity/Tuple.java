// Stand-in for the host platform: Tuple, written from its callers.
package kd.bos.dataentity;

public interface Tuple<T, U, V> {
}
