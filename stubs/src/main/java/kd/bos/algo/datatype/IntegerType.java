// Stand-in for the host platform: IntegerType, written from its callers.
package kd.bos.algo.datatype;

public class IntegerType {
}
