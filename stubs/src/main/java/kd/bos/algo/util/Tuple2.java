// Stand-in for the host platform: Tuple2, written from its callers.
package kd.bos.algo.util;

public class Tuple2<T, U> {
}
