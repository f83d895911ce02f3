/*
 * Holds one balance row as a query Row gives it: id, period, end period and the period debit and
 * credit amounts in quantity, original and local currency, with a null amount read as zero. The
 * begin, end and year amounts start at zero and are set afterwards, as the end period may be.
 * getAllValues returns all eighteen amounts so a caller can tell an all-zero row; getNocurValues
 * returns the twelve settable amounts in a fixed update order.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 一行余额（gl_balance）：期间发生额取自查询行，期初、本年累计、期末及结束期间由初始化调整重算
 */
public class BalInfo {

    /**
     * id and period never change after construction; endperiod can be replaced through
     * setEndperiod.
     */
    private final long id;
    private final long period;
    private long endperiod;
    /**
     * The period amounts are final: read once from the row and never recomputed here.
     */
    private final BigDecimal debitqty, debitfor, debitlocal, creditqty, creditfor, creditlocal;
    /**
     * Settable amounts start at zero, so a row whose setters are never called reports zeros rather
     * than nulls.
     */
    private BigDecimal beginqty = BigDecimal.ZERO, beginfor = BigDecimal.ZERO, beginlocal = BigDecimal.ZERO;
    private BigDecimal endqty = BigDecimal.ZERO, endfor = BigDecimal.ZERO, endlocal = BigDecimal.ZERO;
    private BigDecimal yeardebitqty = BigDecimal.ZERO, yeardebitfor = BigDecimal.ZERO, yeardebitlocal = BigDecimal.ZERO;
    private BigDecimal yearcreditqty = BigDecimal.ZERO, yearcreditfor = BigDecimal.ZERO, yearcreditlocal = BigDecimal.ZERO;

    public BalInfo(Row row) {
        this.id = row.getLong("id");
        this.period = row.getLong("period");
        this.endperiod = row.getLong("endperiod");
        // A null column becomes zero, so the period amounts are never null for later sums or
        // compares.
        this.debitqty = nvl(row.getBigDecimal("debitqty"));
        this.debitfor = nvl(row.getBigDecimal("debitfor"));
        this.debitlocal = nvl(row.getBigDecimal("debitlocal"));
        this.creditqty = nvl(row.getBigDecimal("creditqty"));
        this.creditfor = nvl(row.getBigDecimal("creditfor"));
        this.creditlocal = nvl(row.getBigDecimal("creditlocal"));
    }

    /**
     * Returns BigDecimal.ZERO for null and the value itself otherwise: null becomes 0, while 5.00
     * stays 5.00 with its scale.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public long getId() {
        return id;
    }

    public long getPeriod() {
        return period;
    }

    public void setEndperiod(long endperiod) {
        this.endperiod = endperiod;
    }

    public BigDecimal getDebitqty() {
        return debitqty;
    }

    public BigDecimal getDebitfor() {
        return debitfor;
    }

    public BigDecimal getDebitlocal() {
        return debitlocal;
    }

    public BigDecimal getCreditqty() {
        return creditqty;
    }

    public BigDecimal getCreditfor() {
        return creditfor;
    }

    public BigDecimal getCreditlocal() {
        return creditlocal;
    }

    /**
     * Unlike the constructor, the setters store the value as given, with no null-to-zero mapping.
     */
    public void setBeginqty(BigDecimal beginqty) {
        this.beginqty = beginqty;
    }

    public void setBeginfor(BigDecimal beginfor) {
        this.beginfor = beginfor;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = beginlocal;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    public void setEndfor(BigDecimal endfor) {
        this.endfor = endfor;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = endlocal;
    }

    public void setYeardebitqty(BigDecimal yeardebitqty) {
        this.yeardebitqty = yeardebitqty;
    }

    public void setYeardebitfor(BigDecimal yeardebitfor) {
        this.yeardebitfor = yeardebitfor;
    }

    public void setYeardebitlocal(BigDecimal yeardebitlocal) {
        this.yeardebitlocal = yeardebitlocal;
    }

    public void setYearcreditqty(BigDecimal yearcreditqty) {
        this.yearcreditqty = yearcreditqty;
    }

    public void setYearcreditfor(BigDecimal yearcreditfor) {
        this.yearcreditfor = yearcreditfor;
    }

    public void setYearcreditlocal(BigDecimal yearcreditlocal) {
        this.yearcreditlocal = yearcreditlocal;
    }

    /**
     * Every amount of the row (begin, period, year, end), to tell an all-zero row.
     */
    public BigDecimal[] getAllValues() {
        // Six groups of three (begin, debit, credit, year debit, year credit, end; each quantity,
        // original, local) give 18 entries.
        return new BigDecimal[]{beginqty, beginfor, beginlocal, debitqty, debitfor, debitlocal, creditqty, creditfor, creditlocal,
            yeardebitqty, yeardebitfor, yeardebitlocal, yearcreditqty, yearcreditfor, yearcreditlocal, endqty, endfor, endlocal};
    }

    /**
     * The recomputed amounts in the update order: begin, end, year debit, year credit (quantity,
     * original, local each).
     */
    public Object[] getNocurValues() {
        // The period debit and credit are left out, since they come from the row unchanged; 4
        // groups of 3 give 12 entries.
        return new Object[]{beginqty, beginfor, beginlocal, endqty, endfor, endlocal, yeardebitqty, yeardebitfor, yeardebitlocal,
            yearcreditqty, yearcreditfor, yearcreditlocal};
    }
}
