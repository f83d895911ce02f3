// Stand-in for the host platform (its other module, fi.bd): ExchangeRate, written from its callers.
package kd.fi.bd.rate;

import java.math.BigDecimal;

/** A rate between two currencies, in both quotations; getValue is the one of its rate type. */
public class ExchangeRate implements Cloneable {
    private RateType rateType = RateType.DIRECT_RATE;
    private BigDecimal directRate;
    private BigDecimal indirectRate;

    public RateType getRateType() {
        return rateType;
    }

    public void setRateType(RateType rateType) {
        this.rateType = rateType;
    }

    public BigDecimal getDirectRate() {
        return directRate;
    }

    public void setDirectRate(BigDecimal directRate) {
        this.directRate = directRate;
    }

    public void setIndirectRate(BigDecimal indirectRate) {
        this.indirectRate = indirectRate;
    }

    /** A copy of this rate. */
    @Override
    public ExchangeRate clone() {
        try {
            return (ExchangeRate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public BigDecimal getValue() {
        return rateType == RateType.INDIRECT_RATE ? indirectRate : directRate;
    }
}
