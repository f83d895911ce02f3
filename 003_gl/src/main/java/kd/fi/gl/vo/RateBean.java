/*
 * Carries a rate value, a direct flag and a precision, all fixed in the constructor because the
 * class has no setters.
 */
package kd.fi.gl.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class RateBean implements Serializable {
    private BigDecimal rateVal;
    private boolean direct;
    private int precision;

    public RateBean(BigDecimal rate, boolean direct, int precision) {
        this.rateVal = rate;
        this.direct = direct;
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }

    public BigDecimal getRateVal() {
        return rateVal;
    }

    public boolean isDirect() {
        return this.direct;
    }
}
