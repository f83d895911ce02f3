// Stand-in for the host platform: NumberPrecision, written from its callers.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** An amount with the precision and sign of its currency; result is the amount at that precision. */
public class NumberPrecision {
    private final int precision;
    private final String sign;
    private final boolean zeroShow;
    private final BigDecimal value;
    public NumberPrecision(int precision, String sign, boolean zeroShow, BigDecimal value) { this.precision = precision; this.sign = sign; this.zeroShow = zeroShow; this.value = value; }
    public int getPrecision() { return precision; }
    public String getSign() { return sign; }
    public boolean isZeroShow() { return zeroShow; }
    public BigDecimal getResult() { return value == null ? null : value.setScale(precision, RoundingMode.HALF_UP); }
}
