// Stand-in for the host platform: BooleanType, written from its callers.
package kd.bos.algo.datatype;

public class BooleanType {
}
