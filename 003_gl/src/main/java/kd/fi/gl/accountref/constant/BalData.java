/*
 * Row of the account balance table. On top of the shared fields it carries a measure unit, end
 * period, period year and entry count. It also holds opening amounts, period debits and credits,
 * year-to-date debits and credits, and closing amounts, each kept as a For, a Local and a Qty
 * value. Most setters return this so calls can be chained, but setPeriodYear and setCount return
 * void and end a chain.
 */
package kd.fi.gl.accountref.constant;

import java.math.BigDecimal;

/**
 * 余额表数据对象<br/>
 */
public class BalData extends AbstractBalData {

    /***
     * 计量单位ID
     */
    private long measureUnitId;
    /***
     * 末期ID
     */
    private long endPeriodId;
    /***
     * 期间年度
     */
    private int periodYear;
    /***
     * 发生笔数
     */
    private int count;

    /**
     * The primitive fields above default to 0 rather than null, so an unset measure unit, end
     * period, year or count reads as 0. Every BigDecimal below starts null.
     */
    private BigDecimal beginFor;
    private BigDecimal beginLocal;
    private BigDecimal beginQty;
    /**
     * The class never checks that opening plus debit minus credit equals the closing amount, so
     * any code that sets these values must keep them consistent itself.
     */
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    private BigDecimal debitQty;
    private BigDecimal creditQty;
    private BigDecimal yearDebitFor;
    private BigDecimal yearDebitLocal;
    private BigDecimal yearCreditFor;
    private BigDecimal yearCreditLocal;
    private BigDecimal yearDebitQty;
    private BigDecimal yearCreditQty;
    private BigDecimal endFor;
    private BigDecimal endLocal;
    private BigDecimal endQty;

    public long getMeasureUnitId() {
        return measureUnitId;
    }

    /**
     * Returns this. For example, new BalData().setMeasureUnitId(1L).setEndPeriodId(2L) sets both
     * fields in one expression.
     */
    public BalData setMeasureUnitId(long measureUnitId) {
        this.measureUnitId = measureUnitId;
        return this;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit inside a chain.
     */
    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    /**
     * Takes a primitive long, so a null Long passed in will throw NullPointerException on
     * unboxing.
     */
    public BalData setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
        return this;
    }

    public int getCount() {
        return count;
    }

    /**
     * Also returns void; count is an int, so it overflows silently past Integer.MAX_VALUE.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public BigDecimal getBeginFor() {
        return this.beginFor;
    }

    /**
     * Storing null is allowed, and no setter swaps null for zero.
     */
    public BalData setBeginFor(BigDecimal beginFor) {
        this.beginFor = beginFor;
        return this;
    }

    public BigDecimal getBeginLocal() {
        return this.beginLocal;
    }

    public BalData setBeginLocal(BigDecimal beginLocal) {
        this.beginLocal = beginLocal;
        return this;
    }

    public BigDecimal getBeginQty() {
        return this.beginQty;
    }

    public BalData setBeginQty(BigDecimal beginQty) {
        this.beginQty = beginQty;
        return this;
    }

    public BigDecimal getDebitFor() {
        return this.debitFor;
    }

    public BalData setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
        return this;
    }

    public BigDecimal getCreditFor() {
        return this.creditFor;
    }

    public BalData setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
        return this;
    }

    public BigDecimal getDebitLocal() {
        return this.debitLocal;
    }

    public BalData setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
        return this;
    }

    public BigDecimal getCreditLocal() {
        return this.creditLocal;
    }

    public BalData setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
        return this;
    }

    public BigDecimal getDebitQty() {
        return this.debitQty;
    }

    public BalData setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty;
        return this;
    }

    public BigDecimal getCreditQty() {
        return this.creditQty;
    }

    public BalData setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty;
        return this;
    }

    public BigDecimal getYearDebitFor() {
        return this.yearDebitFor;
    }

    /**
     * The year-to-date fields are independent of the period debit and credit fields, so updating
     * one does not update the other.
     */
    public BalData setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor;
        return this;
    }

    public BigDecimal getYearDebitLocal() {
        return this.yearDebitLocal;
    }

    public BalData setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal;
        return this;
    }

    public BigDecimal getYearCreditFor() {
        return this.yearCreditFor;
    }

    public BalData setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor;
        return this;
    }

    public BigDecimal getYearCreditLocal() {
        return this.yearCreditLocal;
    }

    public BalData setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal;
        return this;
    }

    public BigDecimal getYearDebitQty() {
        return this.yearDebitQty;
    }

    public BalData setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty;
        return this;
    }

    public BigDecimal getYearCreditQty() {
        return this.yearCreditQty;
    }

    public BalData setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty;
        return this;
    }

    public BigDecimal getEndFor() {
        return this.endFor;
    }

    /**
     * Closing values are stored as given and are never derived from the other fields here.
     */
    public BalData setEndFor(BigDecimal endFor) {
        this.endFor = endFor;
        return this;
    }

    public BigDecimal getEndLocal() {
        return this.endLocal;
    }

    public BalData setEndLocal(BigDecimal endLocal) {
        this.endLocal = endLocal;
        return this;
    }

    public BigDecimal getEndQty() {
        return this.endQty;
    }

    public BalData setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
        return this;
    }

}
