// Stand-in for the host platform: ThreeTuple, written from its callers.
package kd.bos.dataentity;

public class ThreeTuple<T, U, V> {
}
