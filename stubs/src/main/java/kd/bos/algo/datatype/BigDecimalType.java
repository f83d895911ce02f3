// Stand-in for the host platform: BigDecimalType, written from its callers.
package kd.bos.algo.datatype;

public class BigDecimalType {
}
