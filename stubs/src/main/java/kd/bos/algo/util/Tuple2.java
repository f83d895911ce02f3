// Stand-in for the host platform: Tuple2, written from its callers.
package kd.bos.algo.util;

public class Tuple2<T, U> implements java.io.Serializable {
    public final T t1;
    public final U t2;

    public Tuple2(T t1, U t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
