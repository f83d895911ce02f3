/*
 * Holds one currency type's balance figures as ten amounts in debit/credit pairs: year-begin,
 * period-begin, period, year-to-date and end. The full constructor works out the year-begin
 * balance from the end and year amounts, then splits each signed balance onto a debit or credit
 * side. merge sums units of the same type, and autoAdjustByAmountDc or autoAdjustAmount then net
 * each balance pair back to one side. negate, adaptForPLVoucher and resetToZero rewrite the
 * amounts in place, and units from the one-argument constructor need their amounts filled before
 * any of this arithmetic.
 */
package kd.fi.gl.report.assistbalance.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Predicate;

import kd.fi.gl.enums.CurrencyType;

/**
 * 余额单元，包含期初、本期、累计三组数据
 */
public class BalanceUnitVO implements Cloneable, Serializable {
    ////////// metric calculator
    private static volatile Predicate<BigDecimal> isNotEqZero = (x) -> (0 != BigDecimal.ZERO.compareTo(x));
    /**
     * Incremented by both constructors; nothing in this class reads or resets it.
     */
    public static int INIT_COUNT = 0;
    /**
     * A dc equal to this means the debit direction; the constructor and autoAdjustAmount treat any
     * other dc as credit.
     */
    private static final int DC_DEBIT = 1;
    /**
     * Sign tests use compareTo, so zero of any scale, such as 0.00, is neither above nor below
     * zero; isNotEqZero tests the same way.
     */
    private static volatile Predicate<BigDecimal> isExceedZero = (x) -> (BigDecimal.ZERO.compareTo(x) < 0);
    private static volatile Predicate<BigDecimal> isLessZero = (x) -> (BigDecimal.ZERO.compareTo(x) > 0);
    /**
     * Fixed at construction; merge rejects a unit whose type differs.
     */
    private final CurrencyType type;
    /**
     * After a split the unused side of each balance pair is zero, but merge and the setters can
     * leave both sides non-zero until an adjust method nets them.
     */
    private BigDecimal yearBeginDebit;
    private BigDecimal yearBeginCredit;
    private BigDecimal beginDebit;
    private BigDecimal beginCredit;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal yearDebit;
    private BigDecimal yearCredit;
    private BigDecimal endDebit;
    private BigDecimal endCredit;

    /**
     * Every amount stays null, so setters or resetToZero must fill them before merge, negate,
     * adaptForPLVoucher, the adjust methods or isBalanceNotEqZero.
     */
    public BalanceUnitVO(CurrencyType type) {
        INIT_COUNT++;
        this.type = type;
    }

    /**
     * begin and end are signed balances, with positive meaning debit; debit, credit, yearDebit and
     * yearCredit are stored as given.
     */
    public BalanceUnitVO(final CurrencyType type, final boolean isShowByDC, final int dc, final BigDecimal debit, final BigDecimal credit,
                         final BigDecimal begin, final BigDecimal end, final BigDecimal yearDebit, final BigDecimal yearCredit) {
        INIT_COUNT++;
        this.type = type;
        this.debit = debit;
        this.credit = credit;
        // Works back from the end balance: end 100, yearDebit 30 and yearCredit 10 give a
        // year-begin of 100 - 30 + 10 = 80.
        BigDecimal yearBeginDebitRawVal = end.subtract(yearDebit).add(yearCredit);
        // With a fixed direction each balance goes wholly to the dc side whatever its sign; on the
        // credit side it is negated, so end -50 becomes endCredit 50 and end 20 becomes endCredit
        // -20.
        if (isShowByDC) {
            if (dc == DC_DEBIT) {
                this.yearBeginDebit = yearBeginDebitRawVal;
                this.yearBeginCredit = BigDecimal.ZERO;
                this.beginDebit = begin;
                this.beginCredit = BigDecimal.ZERO;
                this.endDebit = end;
                this.endCredit = BigDecimal.ZERO;
            } else {
                this.yearBeginDebit = BigDecimal.ZERO;
                this.yearBeginCredit = yearBeginDebitRawVal.negate();
                this.beginDebit = BigDecimal.ZERO;
                this.beginCredit = begin.negate();
                this.endDebit = BigDecimal.ZERO;
                this.endCredit = end.negate();
            }
        } else {
            // Without a fixed direction the sign picks the side: 80 gives debit 80 and credit 0,
            // -80 gives debit 0 and credit 80, and zero leaves both at zero.
            this.yearBeginDebit = isExceedZero.test(yearBeginDebitRawVal) ? yearBeginDebitRawVal : BigDecimal.ZERO;
            this.yearBeginCredit = isLessZero.test(yearBeginDebitRawVal) ? yearBeginDebitRawVal.negate() : BigDecimal.ZERO;
            this.beginDebit = isExceedZero.test(begin) ? begin : BigDecimal.ZERO;
            this.beginCredit = isLessZero.test(begin) ? begin.negate() : BigDecimal.ZERO;
            this.endDebit = isExceedZero.test(end) ? end : BigDecimal.ZERO;
            this.endCredit = isLessZero.test(end) ? end.negate() : BigDecimal.ZERO;
        }
        this.yearDebit = yearDebit;
        this.yearCredit = yearCredit;
    }


    /**
     * Nets the begin, end and year-begin pairs by the sign of debit minus credit. For example,
     * beginDebit 30 and beginCredit 50 differ by -20, giving beginDebit 0 and beginCredit 20. A
     * zero difference leaves 0 on both sides, and period and year amounts are untouched.
     */
    public void autoAdjustByAmountDc() {
        BigDecimal beginDiff = beginDebit.subtract(beginCredit);
        if (isExceedZero.test(beginDiff)) {
            setBeginDebit(beginDiff);
            setBeginCredit(BigDecimal.ZERO);
        } else {
            setBeginDebit(BigDecimal.ZERO);
            setBeginCredit(beginDiff.abs());
        }
        BigDecimal endDiff = endDebit.subtract(endCredit);
        if (isExceedZero.test(endDiff)) {
            setEndDebit(endDiff);
            setEndCredit(BigDecimal.ZERO);
        } else {
            setEndDebit(BigDecimal.ZERO);
            setEndCredit(endDiff.abs());
        }
        BigDecimal yearBeginDiff = yearBeginDebit.subtract(yearBeginCredit);
        if (isExceedZero.test(yearBeginDiff)) {
            setYearBeginDebit(yearBeginDiff);
            setYearBeginCredit(BigDecimal.ZERO);
        } else {
            setYearBeginDebit(BigDecimal.ZERO);
            setYearBeginCredit(yearBeginDiff.abs());
        }
    }

    /**
     * 将损益类凭证余额变成负数
     */
    public void adaptForPLVoucher() {
        // Negates all ten amounts with no zero check, unlike negate, so every field must be
        // non-null.
        yearBeginDebit = yearBeginDebit.negate();
        yearBeginCredit = yearBeginCredit.negate();
        debit = debit.negate();
        credit = credit.negate();
        beginDebit = beginDebit.negate();
        beginCredit = beginCredit.negate();
        yearDebit = yearDebit.negate();
        yearCredit = yearCredit.negate();
        endDebit = endDebit.negate();
        endCredit = endCredit.negate();
    }

    /**
     * Object.clone copies the field references, so both units share immutable BigDecimal
     * instances; replacing an amount in one unit never changes the other.
     */
    @Override
    protected BalanceUnitVO clone() throws CloneNotSupportedException {
        return (BalanceUnitVO) super.clone();
    }

    /**
     * Also the way to ready a unit from the one-argument constructor for merge or the adjust
     * methods.
     */
    public void resetToZero() {
        setDebit(BigDecimal.ZERO);
        setCredit(BigDecimal.ZERO);
        setBeginDebit(BigDecimal.ZERO);
        setBeginCredit(BigDecimal.ZERO);
        setEndDebit(BigDecimal.ZERO);
        setEndCredit(BigDecimal.ZERO);
        setYearBeginDebit(BigDecimal.ZERO);
        setYearBeginCredit(BigDecimal.ZERO);
        setYearDebit(BigDecimal.ZERO);
        setYearCredit(BigDecimal.ZERO);
    }

    /**
     * Skips amounts equal to BigDecimal.ZERO. Because equals is scale-sensitive, 0.00 is still
     * negated and stays numerically zero. A null amount is not equal to ZERO, so negating it
     * throws NullPointerException.
     */
    public void negate() {
        if (!BigDecimal.ZERO.equals(getDebit())) {
            setDebit(getDebit().negate());
        }
        if (!BigDecimal.ZERO.equals(getCredit())) {
            setCredit(getCredit().negate());
        }
        if (!BigDecimal.ZERO.equals(getBeginDebit())) {
            setBeginDebit(getBeginDebit().negate());
        }
        if (!BigDecimal.ZERO.equals(getBeginCredit())) {
            setBeginCredit(getBeginCredit().negate());
        }
        if (!BigDecimal.ZERO.equals(getEndDebit())) {
            setEndDebit(getEndDebit().negate());
        }
        if (!BigDecimal.ZERO.equals(getEndCredit())) {
            setEndCredit(getEndCredit().negate());
        }

        if (!BigDecimal.ZERO.equals(getYearBeginDebit())) {
            setYearBeginDebit(getYearBeginDebit().negate());
        }
        if (!BigDecimal.ZERO.equals(getYearBeginCredit())) {
            setYearBeginCredit(getYearBeginCredit().negate());
        }
        if (!BigDecimal.ZERO.equals(getYearDebit())) {
            setYearDebit(getYearDebit().negate());
        }
        if (!BigDecimal.ZERO.equals(getYearCredit())) {
            setYearCredit(getYearCredit().negate());
        }
    }

    /**
     * A null argument fails checkArgument with IllegalArgumentException, and a different type
     * fails checkState with IllegalStateException, both before any field changes. Both units need
     * non-null amounts.
     */
    public void merge(final BalanceUnitVO anotherUnit) {
        Preconditions.checkArgument(null != anotherUnit);
        Preconditions.checkState(type == anotherUnit.type);
        this.yearBeginDebit = this.yearBeginDebit.add(anotherUnit.yearBeginDebit);
        this.yearBeginCredit = this.yearBeginCredit.add(anotherUnit.yearBeginCredit);
        this.beginDebit = this.beginDebit.add(anotherUnit.beginDebit);
        this.beginCredit = this.beginCredit.add(anotherUnit.beginCredit);
        this.debit = this.debit.add(anotherUnit.debit);
        this.credit = this.credit.add(anotherUnit.credit);
        this.yearDebit = this.yearDebit.add(anotherUnit.yearDebit);
        this.yearCredit = this.yearCredit.add(anotherUnit.yearCredit);
        this.endDebit = this.endDebit.add(anotherUnit.endDebit);
        this.endCredit = this.endCredit.add(anotherUnit.endCredit);
    }

    @Override
    public String toString() {
        return "type: " + type +
                ": yearBeginDebit=" + yearBeginDebit +
                ", yearBeginCredit=" + yearBeginCredit +
                ", beginDebit=" + beginDebit +
                ", beginCredit=" + beginCredit +
                ", debit=" + debit +
                ", credit=" + credit +
                ", yearDebit=" + yearDebit +
                ", yearCredit=" + yearCredit +
                ", endDebit=" + endDebit +
                ", endCredit=" + endCredit;
    }

    public BigDecimal getYearBeginDebit() {
        return yearBeginDebit;
    }

    public void setYearBeginDebit(BigDecimal yearBeginDebit) {
        this.yearBeginDebit = yearBeginDebit;
    }

    public BigDecimal getYearBeginCredit() {
        return yearBeginCredit;
    }

    public void setYearBeginCredit(BigDecimal yearBeginCredit) {
        this.yearBeginCredit = yearBeginCredit;
    }

    public BigDecimal getBeginDebit() {
        return beginDebit;
    }

    public void setBeginDebit(BigDecimal beginDebit) {
        this.beginDebit = beginDebit;
    }

    public BigDecimal getBeginCredit() {
        return beginCredit;
    }

    public void setBeginCredit(BigDecimal beginCredit) {
        this.beginCredit = beginCredit;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }

    public BigDecimal getEndDebit() {
        return endDebit;
    }

    public void setEndDebit(BigDecimal endDebit) {
        this.endDebit = endDebit;
    }

    public BigDecimal getEndCredit() {
        return endCredit;
    }

    public void setEndCredit(BigDecimal endCredit) {
        this.endCredit = endCredit;
    }

    /**
     * Tests the net end balance with compareTo, so endDebit 50 and endCredit 50.00 give false.
     */
    public boolean isBalanceNotEqZero() {
        BigDecimal endDiff = endDebit.subtract(endCredit);
        return isNotEqZero.test(endDiff);
    }

    /**
     * All three net values are taken before any field is overwritten. With isShowByDC the whole
     * net goes to the dc side, negated for credit as in the full constructor; otherwise the sign
     * picks the side as in autoAdjustByAmountDc.
     */
    public void autoAdjustAmount(final boolean isShowByDC, final int dc) {
        BigDecimal beginDiff = beginDebit.subtract(beginCredit);
        BigDecimal endDiff = endDebit.subtract(endCredit);
        BigDecimal yearBeginDiff = yearBeginDebit.subtract(yearBeginCredit);
        if (isShowByDC) {
            if (dc == DC_DEBIT) {
                this.yearBeginDebit = yearBeginDiff;
                this.yearBeginCredit = BigDecimal.ZERO;
                this.beginDebit = beginDiff;
                this.beginCredit = BigDecimal.ZERO;
                this.endDebit = endDiff;
                this.endCredit = BigDecimal.ZERO;
            } else {
                this.yearBeginDebit = BigDecimal.ZERO;
                this.yearBeginCredit = yearBeginDiff.negate();
                this.beginDebit = BigDecimal.ZERO;
                this.beginCredit = beginDiff.negate();
                this.endDebit = BigDecimal.ZERO;
                this.endCredit = endDiff.negate();
            }
        } else {
            if (isExceedZero.test(beginDiff)) {
                setBeginDebit(beginDiff);
                setBeginCredit(BigDecimal.ZERO);
            } else {
                setBeginDebit(BigDecimal.ZERO);
                setBeginCredit(beginDiff.abs());
            }
            if (isExceedZero.test(endDiff)) {
                setEndDebit(endDiff);
                setEndCredit(BigDecimal.ZERO);
            } else {
                setEndDebit(BigDecimal.ZERO);
                setEndCredit(endDiff.abs());
            }
            if (isExceedZero.test(yearBeginDiff)) {
                setYearBeginDebit(yearBeginDiff);
                setYearBeginCredit(BigDecimal.ZERO);
            } else {
                setYearBeginDebit(BigDecimal.ZERO);
                setYearBeginCredit(yearBeginDiff.abs());
            }
        }
    }

    /**
     * Compares type and all ten amounts with scale-sensitive BigDecimal.equals, so 1.0 and 1.00
     * make units unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BalanceUnitVO that = (BalanceUnitVO) o;
        return type == that.type
                && Objects.equals(yearBeginDebit, that.yearBeginDebit)
                && Objects.equals(yearBeginCredit, that.yearBeginCredit)
                && Objects.equals(beginDebit, that.beginDebit)
                && Objects.equals(beginCredit, that.beginCredit)
                && Objects.equals(debit, that.debit)
                && Objects.equals(credit, that.credit)
                && Objects.equals(yearDebit, that.yearDebit)
                && Objects.equals(yearCredit, that.yearCredit)
                && Objects.equals(endDebit, that.endDebit)
                && Objects.equals(endCredit, that.endCredit);
    }
}
