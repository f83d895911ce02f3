/*
 * Collects the totals and flags gathered while walking one voucher's entries, so that a later
 * check can read them in one place. It holds state only: a caller fills it through setters. The
 * two per-key local-currency maps are created once and handed out by reference, so callers add to
 * them in place instead of replacing them. The amount fields start at zero, so the first addition
 * needs no null check. Because BigDecimal is immutable, each step of a running total must be
 * written back with its setter.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * 凭证分录汇总：借贷合计、现金科目合计、各类科目是否存在、主表/附表现金流量指定金额
 */
public class VoucherEntriesSummary {

    private String vchDesc;
    /**
     * Final and returned as is by getDebitLocTotal, so every caller works on this one map; the
     * credit map below follows the same rule.
     */
    private final AmountDimensionalMap<String> debitLocTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<String> creditLocTotal = new AmountDimensionalMap<>();
    /**
     * The existence flags start false, so an entry kind counts as absent until some caller sets
     * its flag.
     */
    private boolean existsCashAccount;
    // 现金科目借方减贷方合计
    private BigDecimal cashAccountDebitTotal = BigDecimal.ZERO;
    private boolean existsNotCachNotPlAccount;
    private boolean existsPlAccount;
    private boolean mainCfDesignated;
    // 主表项目指定金额（流出为负）
    private BigDecimal desiginatedMainAmt = BigDecimal.ZERO;
    /**
     * Set independently of mainCfDesignated; nothing in this class keeps the two flags consistent.
     */
    private boolean mainCfDesignatedOnPlAcct;
    // 经营活动主表项目金额
    private BigDecimal amtOnActivities = BigDecimal.ZERO;
    // 损益科目贷方减借方
    private BigDecimal netProfit = BigDecimal.ZERO;
    private boolean suppCfDesignated;
    /**
     * Supplementary-table counterpart of desiginatedMainAmt, starting at zero; no sign rule is
     * stated for it here.
     */
    private BigDecimal desiginatedSuppAmt = BigDecimal.ZERO;

    public String getVchDesc() {
        return vchDesc;
    }

    public void setVchDesc(String vchDesc) {
        this.vchDesc = vchDesc;
    }

    public AmountDimensionalMap<String> getDebitLocTotal() {
        return debitLocTotal;
    }

    public AmountDimensionalMap<String> getCreditLocTotal() {
        return creditLocTotal;
    }

    public boolean isExistsCashAccount() {
        return existsCashAccount;
    }

    public void setExistsCashAccount(boolean existsCashAccount) {
        this.existsCashAccount = existsCashAccount;
    }

    public BigDecimal getCashAccountDebitTotal() {
        return cashAccountDebitTotal;
    }

    /**
     * Replaces the total rather than adding to it; to accumulate, pass
     * getCashAccountDebitTotal().add(amount).
     */
    public void setCashAccountDebitTotal(BigDecimal cashAccountDebitTotal) {
        this.cashAccountDebitTotal = cashAccountDebitTotal;
    }

    public boolean isExistsNotCachNotPlAccount() {
        return existsNotCachNotPlAccount;
    }

    public void setExistsNotCachNotPlAccount(boolean existsNotCachNotPlAccount) {
        this.existsNotCachNotPlAccount = existsNotCachNotPlAccount;
    }

    public boolean isExistsPlAccount() {
        return existsPlAccount;
    }

    public void setExistsPlAccount(boolean existsPlAccount) {
        this.existsPlAccount = existsPlAccount;
    }

    public boolean isMainCfDesignated() {
        return mainCfDesignated;
    }

    public void setMainCfDesignated(boolean mainCfDesignated) {
        this.mainCfDesignated = mainCfDesignated;
    }

    public BigDecimal getDesiginatedMainAmt() {
        return desiginatedMainAmt;
    }

    public void setDesiginatedMainAmt(BigDecimal desiginatedMainAmt) {
        this.desiginatedMainAmt = desiginatedMainAmt;
    }

    public boolean isMainCfDesignatedOnPlAcct() {
        return mainCfDesignatedOnPlAcct;
    }

    public void setMainCfDesignatedOnPlAcct(boolean mainCfDesignatedOnPlAcct) {
        this.mainCfDesignatedOnPlAcct = mainCfDesignatedOnPlAcct;
    }

    public BigDecimal getAmtOnActivities() {
        return amtOnActivities;
    }

    public void setAmtOnActivities(BigDecimal amtOnActivities) {
        this.amtOnActivities = amtOnActivities;
    }

    public BigDecimal getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(BigDecimal netProfit) {
        this.netProfit = netProfit;
    }

    public boolean isSuppCfDesignated() {
        return suppCfDesignated;
    }

    public void setSuppCfDesignated(boolean suppCfDesignated) {
        this.suppCfDesignated = suppCfDesignated;
    }

    public BigDecimal getDesiginatedSuppAmt() {
        return desiginatedSuppAmt;
    }

    public void setDesiginatedSuppAmt(BigDecimal desiginatedSuppAmt) {
        this.desiginatedSuppAmt = desiginatedSuppAmt;
    }
}
