/*
 * Accumulates, entry by entry, what a voucher-save check needs: the debit and credit totals, the
 * first description, cash amounts, and flags for which kinds of account and cash-flow designation
 * occur. It holds state only, and its arrays are handed out by reference for callers to update.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * 凭证保存校验时逐分录累计的结果：借贷合计、摘要、现金及现金流量指定情况
 */
public class VoucherSaveValidatorParam {

    // 借方、贷方本位币合计
    private BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO };

    // 经营活动主表项目金额、损益科目净额、附表项目金额
    private BigDecimal[] cashAmt = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };

    // 第一条摘要
    private String vdesc;

    // 现金类科目发生额合计
    private BigDecimal cashtotalamt = BigDecimal.ZERO;

    // 已指定的主表项目金额合计
    private BigDecimal cashtotalused = BigDecimal.ZERO;

    /**
     * Like every flag below, starts false until a caller sets it.
     */
    private boolean hashCash;

    // 存在非现金非损益科目
    private boolean notC_NotPL;

    private boolean hasPL;

    private boolean hashMainCf;

    private boolean hasSuppCf;

    // 损益类分录是否存在主表现金流量
    private boolean plMainCf;

    // 是否本位币指定现金流量
    private boolean localSet;

    /**
     * There is no setter, so totals change by element: getTotal()[0] = getTotal()[0].add(amount)
     * for a debit, and index 1 for a credit.
     */
    public BigDecimal[] getTotal() {
        return total;
    }

    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    /**
     * Swaps in a new array; code still holding the array from an earlier getCashAmt call keeps
     * writing to the old one.
     */
    public void setCashAmt(BigDecimal[] cashAmt) {
        this.cashAmt = cashAmt;
    }

    public String getVdesc() {
        return vdesc;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }

    public BigDecimal getCashtotalamt() {
        return cashtotalamt;
    }

    /**
     * Starts at zero; pass the new running sum, since the BigDecimal returned by the getter cannot
     * be changed in place.
     */
    public void setCashtotalamt(BigDecimal cashtotalamt) {
        this.cashtotalamt = cashtotalamt;
    }

    public BigDecimal getCashtotalused() {
        return cashtotalused;
    }

    public void setCashtotalused(BigDecimal cashtotalused) {
        this.cashtotalused = cashtotalused;
    }

    public boolean isHashCash() {
        return hashCash;
    }

    public void setHashCash(boolean hashCash) {
        this.hashCash = hashCash;
    }

    public boolean isNotC_NotPL() {
        return notC_NotPL;
    }

    public void setNotC_NotPL(boolean notC_NotPL) {
        this.notC_NotPL = notC_NotPL;
    }

    public boolean isHasPL() {
        return hasPL;
    }

    public void setHasPL(boolean hasPL) {
        this.hasPL = hasPL;
    }

    public boolean isHashMainCf() {
        return hashMainCf;
    }

    public void setHashMainCf(boolean hashMainCf) {
        this.hashMainCf = hashMainCf;
    }

    public boolean isHasSuppCf() {
        return hasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        this.hasSuppCf = hasSuppCf;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isLocalSet() {
        return localSet;
    }

    public void setLocalSet(boolean localSet) {
        this.localSet = localSet;
    }
}
