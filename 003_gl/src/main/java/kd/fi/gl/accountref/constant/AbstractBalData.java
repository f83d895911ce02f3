/*
 * Abstract base for one balance row being moved between accounts. It holds the row id, period,
 * account id and that account's master id, the assist-group id with its value text, the currency,
 * and a flag that callers set once the row's assist accounting has been matched. Subclasses add
 * the amount fields for their kind of balance.
 */
package kd.fi.gl.accountref.constant;

/**
 * 余额表数据对象<br/>
 * <p>
 * isAssgrpMatch 为辅助属性，标识当前数据的辅助核算是否已匹配。
 */
public abstract class AbstractBalData {

    private Long id;

    private Long period;

    private Long acctId;

    private Long acctMasterId;

    private Long assgrp;

    /**
     * 辅助核算项的值
     */
    private String assval;

    private Long currency;

    /**
     * Starts false for every new row, and only setAssgrpMatch changes it, so a row counts as
     * unmatched until a caller says otherwise.
     */
    private boolean isAssgrpMatch = false;

    public Long getId() {
        return id;
    }

    public void setId(Long lId) {
        this.id = lId;
    }

    public Long getPeriodId() {
        return period;
    }

    public void setPeriodId(Long lPeriod) {
        this.period = lPeriod;
    }

    public Long getAcctPKId() {
        return acctId;
    }

    public void setAcctPKId(Long lAccount) {
        this.acctId = lAccount;
    }

    public Long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(Long masterId) {
        this.acctMasterId = masterId;
    }

    public Long getAssgrpId() {
        return assgrp;
    }

    public void setAssgrpId(Long lAssgrp) {
        this.assgrp = lAssgrp;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String lAssgrpVals) {
        this.assval = lAssgrpVals;
    }

    public Long getCurrencyId() {
        return currency;
    }

    public void setCurrencyId(Long lCurrency) {
        this.currency = lCurrency;
    }

    public boolean isAssgrpMatch() {
        return isAssgrpMatch;
    }

    public void setAssgrpMatch(boolean isAssgrpMatch) {
        this.isAssgrpMatch = isAssgrpMatch;
    }

}
