// Stand-in for the host platform: LongType, written from its callers.
package kd.bos.algo.datatype;

public class LongType {
}
