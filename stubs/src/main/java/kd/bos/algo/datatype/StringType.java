// Stand-in for the host platform: StringType, written from its callers.
package kd.bos.algo.datatype;

public class StringType {
}
