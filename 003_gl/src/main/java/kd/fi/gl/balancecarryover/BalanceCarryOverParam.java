/*
 * Holds the inputs of a balance carry-over query: org, book type, period, account table and local
 * currency ids, the showByActDC option and three flags about assist differences. Plain getters and
 * setters with no checks. The one boxed option is turned into a plain boolean when it is read.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;

/**
 * 余额结转查询参数: the book, period and options of a balance carry-over query.
 */
public class BalanceCarryOverParam implements Serializable {
    /**
     * Java serialization compares this value; changing it breaks reading instances serialized
     * under the old one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive ids default to 0 when never set, so a 0 here cannot be told apart from an id that
     * was never given.
     */
    private long org;
    private long bookType;
    private long period;
    private long accountTable;
    private long currencyLocal;
    /**
     * Boxed so the option can stay unset; the getter reads an unset value as false.
     */
    private Boolean showByActDC;
    /**
     * These three flags start false and are only changed through their setters.
     */
    private boolean hasAddMustInputAssType;
    private boolean hasDeleteAssType;
    private boolean hasTreeBaseAddLeafType;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public long getCurrencyLocal() {
        return currencyLocal;
    }

    public void setCurrencyLocal(long currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public boolean isShowByActDC() {
        // Boolean.TRUE.equals maps both null and FALSE to false without unboxing, so an unset
        // option never throws here.
        return Boolean.TRUE.equals(showByActDC);
    }

    public void setShowByActDC(Boolean showByActDC) {
        this.showByActDC = showByActDC;
    }

    public boolean isHasAddMustInputAssType() {
        return hasAddMustInputAssType;
    }

    public void setHasAddMustInputAssType(boolean hasAddMustInputAssType) {
        this.hasAddMustInputAssType = hasAddMustInputAssType;
    }

    public boolean isHasDeleteAssType() {
        return hasDeleteAssType;
    }

    public void setHasDeleteAssType(boolean hasDeleteAssType) {
        this.hasDeleteAssType = hasDeleteAssType;
    }

    public boolean isHasTreeBaseAddLeafType() {
        return hasTreeBaseAddLeafType;
    }

    public void setHasTreeBaseAddLeafType(boolean hasTreeBaseAddLeafType) {
        this.hasTreeBaseAddLeafType = hasTreeBaseAddLeafType;
    }
}
