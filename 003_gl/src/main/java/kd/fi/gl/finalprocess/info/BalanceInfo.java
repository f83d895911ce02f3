/*
 * Accumulates debit, credit and end (net) totals for original amount, local amount and quantity.
 * Every setter adds its argument to the running total instead of replacing it, so update and sum
 * build totals purely through setter calls; calling a setter twice with 5 leaves 10.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;

/**
 * 余额汇总
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public class BalanceInfo {
    /**
     * All totals start at zero so the adding setters work without null checks.
     */
    private BigDecimal endForSum = BigDecimal.ZERO;
    private BigDecimal endLocalSum = BigDecimal.ZERO;
    private BigDecimal endQtySum = BigDecimal.ZERO;
    private BigDecimal creditForSum = BigDecimal.ZERO;
    private BigDecimal creditLocalSum = BigDecimal.ZERO;
    private BigDecimal creditQtySum = BigDecimal.ZERO;
    private BigDecimal debitForSum = BigDecimal.ZERO;
    private BigDecimal debitLocalSum = BigDecimal.ZERO;
    private BigDecimal debitQtySum = BigDecimal.ZERO;

    public BigDecimal getEndForSum() {
        return endForSum;
    }

    /**
     * Adds to the running total rather than assigning, like every setter here; a null argument
     * makes BigDecimal.add throw NullPointerException.
     */
    public void setEndForSum(BigDecimal endForSum) {
        this.endForSum = this.endForSum.add(endForSum);
    }

    public BigDecimal getEndLocalSum() {
        return endLocalSum;
    }

    public void setEndLocalSum(BigDecimal endLocalSum) {
        this.endLocalSum = this.endLocalSum.add(endLocalSum);
    }

    public BigDecimal getEndQtySum() {
        return endQtySum;
    }

    public void setEndQtySum(BigDecimal endQtySum) {
        this.endQtySum = this.endQtySum.add(endQtySum);
    }

    public BigDecimal getCreditForSum() {
        return creditForSum;
    }

    public void setCreditForSum(BigDecimal creditForSum) {
        this.creditForSum = this.creditForSum.add(creditForSum);
    }

    public BigDecimal getCreditLocalSum() {
        return creditLocalSum;
    }

    public void setCreditLocalSum(BigDecimal creditLocalSum) {
        this.creditLocalSum = this.creditLocalSum.add(creditLocalSum);
    }

    public BigDecimal getCreditQtySum() {
        return creditQtySum;
    }

    public void setCreditQtySum(BigDecimal creditQtySum) {
        this.creditQtySum = this.creditQtySum.add(creditQtySum);
    }

    public BigDecimal getDebitForSum() {
        return debitForSum;
    }

    public void setDebitForSum(BigDecimal debitForSum) {
        this.debitForSum = this.debitForSum.add(debitForSum);
    }

    public BigDecimal getDebitLocalSum() {
        return debitLocalSum;
    }

    public void setDebitLocalSum(BigDecimal debitLocalSum) {
        this.debitLocalSum = this.debitLocalSum.add(debitLocalSum);
    }

    public BigDecimal getDebitQtySum() {
        return debitQtySum;
    }

    public void setDebitQtySum(BigDecimal debitQtySum) {
        this.debitQtySum = this.debitQtySum.add(debitQtySum);
    }

    /**
     * A null amount is ignored. dc "1" adds to debit totals and to end totals; any other dc,
     * including "-1" or null, adds to credit totals and subtracts from end totals. Example: a
     * debit of 100 then a credit of 30 leaves debitLocalSum 100, creditLocalSum 30 and endLocalSum
     * 70.
     */
    public void update(AmountInfo amount) {
        if (amount == null) {
            return;
        }
        if ("1".equals(amount.getDc())) {
            // 借
            setDebitLocalSum(amount.getLocAmount());
            setEndLocalSum(amount.getLocAmount());
            setDebitForSum(amount.getOriAmount());
            setEndForSum(amount.getOriAmount());
            setDebitQtySum(amount.getQty());
            setEndQtySum(amount.getQty());
        } else {
            // 贷
            setCreditLocalSum(amount.getLocAmount());
            setEndLocalSum(amount.getLocAmount().negate());
            setCreditForSum(amount.getOriAmount());
            setEndForSum(amount.getOriAmount().negate());
            setCreditQtySum(amount.getQty());
            setEndQtySum(amount.getQty().negate());
        }
    }

    /**
     * Adds all nine totals of the given BalanceInfo into this one and leaves the argument
     * unchanged; a null argument throws NullPointerException.
     */
    public void sum(BalanceInfo balanceInfo) {
        setDebitLocalSum(balanceInfo.getDebitLocalSum());
        setDebitForSum(balanceInfo.getDebitForSum());
        setCreditLocalSum(balanceInfo.getCreditLocalSum());
        setCreditForSum(balanceInfo.getCreditForSum());
        setEndLocalSum(balanceInfo.getEndLocalSum());
        setEndForSum(balanceInfo.getEndForSum());
        setDebitQtySum(balanceInfo.getDebitQtySum());
        setCreditQtySum(balanceInfo.getCreditQtySum());
        setEndQtySum(balanceInfo.getEndQtySum());
    }
}
