// Stand-in for the host platform: BigDecimalType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal", java.math.BigDecimal.class);
    }
}
