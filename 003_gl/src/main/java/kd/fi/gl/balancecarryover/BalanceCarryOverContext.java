/*
 * Holds one balance row for carry-over: its book, account, assist group, two period ids,
 * currencies, unit, ending quantity, and debit and credit amounts in two amount pairs. It also
 * holds the current account's assist values and the assist differences found for it. No setter
 * checks or converts anything: each stores what it is given and each getter returns that same
 * reference.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 余额结转上下文: one balance row to be carried over into its account's current version (serialized to JSON
 * between the report, the form and the voucher operation).
 */
public class BalanceCarryOverContext implements Serializable {
    /**
     * Java serialization compares this value, so changing it makes instances written under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed and stay null until set, so a caller that unboxes them must check for null
     * first.
     */
    private Long balanceId;
    private Long orgId;
    private Long bookTypeId;
    private Long accountTableId;
    private Long accountMasterId;
    private String accountNumber;
    private Long assgrpId;
    private Long periodId;
    /**
     * periodId and searchPeriodId are set separately; nothing in this class keeps them equal or
     * relates one to the other.
     */
    private Long searchPeriodId;
    private Long currencyId;
    private Long localCurrencyId;
    private Long measureunit;
    /**
     * The quantity and the four amounts are null until set; nothing here keeps debit and credit
     * consistent, rounded or non-negative.
     */
    private BigDecimal endqty;
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    /**
     * The map and its Object[] values are kept and returned as given, never copied, so a change
     * made through any holder of the reference is seen by all.
     */
    private Map<String, Object[]> curAccountAssist;
    /**
     * Null until set, unlike the three sets inside AssistDifferentMsgContext, which start out
     * empty.
     */
    private AssistDifferentMsgContext assistDifferentMsg;

    public Long getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(Long balanceId) {
        this.balanceId = balanceId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getSearchPeriodId() {
        return searchPeriodId;
    }

    public void setSearchPeriodId(Long searchPeriodId) {
        this.searchPeriodId = searchPeriodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public void setLocalCurrencyId(Long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    public Long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Long measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    /**
     * Returns the live map, so edits by the caller change this context too.
     */
    public Map<String, Object[]> getCurAccountAssist() {
        return curAccountAssist;
    }

    public void setCurAccountAssist(Map<String, Object[]> curAccountAssist) {
        this.curAccountAssist = curAccountAssist;
    }

    /**
     * May return null when no assist difference was recorded; check before reading its sets.
     */
    public AssistDifferentMsgContext getAssistDifferentMsg() {
        return assistDifferentMsg;
    }

    public void setAssistDifferentMsg(AssistDifferentMsgContext assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }
}
