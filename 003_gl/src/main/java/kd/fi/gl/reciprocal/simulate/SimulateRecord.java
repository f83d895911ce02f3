/*
 * Holds two running totals, amountFor and amount, which start at zero and grow through the add
 * methods as log rows are summed.
 */
package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;

/**
 *  for simulate engine
 */
public class SimulateRecord {
    public BigDecimal getAmountFor() {
        return amountFor;
    }

    /**
     * BigDecimal is immutable, so the field is replaced by the sum.
     */
    public void addAmountFor(BigDecimal amt) {
        this.amountFor = amountFor.add(amt);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void addAmount(BigDecimal amt) {
        this.amount = amount.add(amt);
    }

    private BigDecimal amountFor = BigDecimal.ZERO;

    private BigDecimal amount = BigDecimal.ZERO;
}
