/*
 * Carries the outcome of a cash flow check on voucher entries as a mutable bean: six presence
 * flags, five BigDecimal amounts and two flags about profit-and-loss accounts on entries with
 * main-table items. An instance is either built empty and filled through setters, or built in one
 * step with the twelve-argument constructor. Defaults are false and BigDecimal.ZERO, so an
 * instance read without any setter reports nothing found and zero amounts. Nothing here computes
 * or validates anything; the values mean whatever the code that fills them puts in.
 */
package kd.fi.gl.formplugin.flex;

import java.math.BigDecimal;

/**
 * 现金流量检查结果
 */
public class CashflowCheck {
    /**
     * 是否含有现金类科目
     */
    private boolean hasCash = false;
    /**
     * 是否含有损益类科目 profitandLoss
     */
    private boolean hasPltype = false;
    /**
     * 不含现金科目也不含损益类科目
     */
    private boolean hasOther = false;

    /**
     * 是否含有主表项目
     */
    private boolean hasMainCf = false;
    /**
     * 是否含有补充资料
     */
    private boolean hasSuppCf = false;
    /**
     * 是否需要提示进行财务信息补录
     */
    private boolean needDesign = false;

    /**
     * 含有现金类科目的分录金额
     */
    private BigDecimal cashAmount = BigDecimal.ZERO;

    /**
     * 含有主表项目的分录金额
     */
    private BigDecimal mainCfAmount = BigDecimal.ZERO;

    /**
     * 分录现金流量小计
     */
    private BigDecimal dealactivityAmount = BigDecimal.ZERO;

    /**
     * 补充资料科目的分录金额
     */
    private BigDecimal suppCfAmount = BigDecimal.ZERO;

    /**
     * 补充科目的分录金额
     */
    private BigDecimal suppAcctAmount = BigDecimal.ZERO;

    /**
     * 满足主表项目的分录中有损益类科目
     */
    private boolean plMainCf = false;

    /**
     * 满足主表项目的分录是损益类科目
     */
    private boolean profitAndLossValue = false;

    /**
     * Leaves every field at its default, so a caller can build the result step by step through
     * setters.
     */
    public CashflowCheck() {
    }

    /**
     * Sets every field except plMainCf, which stays false; the final argument fills
     * profitAndLossValue. Amounts are stored as passed, so a null argument replaces the zero
     * default with null.
     */
    public CashflowCheck(boolean hasCash,
                         boolean hasPltype,
                         boolean hasOther,
                         boolean hasMainCf,
                         boolean hasSuppCf,
                         boolean needDesign,
                         BigDecimal cashAmount,
                         BigDecimal mainCfAmount,
                         BigDecimal dealactivityAmount,
                         BigDecimal suppCfAmount,
                         BigDecimal suppAcctAmount,
                         boolean isProfitAndLossValue) {
        this.hasCash = hasCash;
        this.hasPltype = hasPltype;
        this.hasOther = hasOther;
        this.hasMainCf = hasMainCf;
        this.hasSuppCf = hasSuppCf;
        this.needDesign = needDesign;
        this.cashAmount = cashAmount;
        this.mainCfAmount = mainCfAmount;
        this.dealactivityAmount = dealactivityAmount;
        this.suppCfAmount = suppCfAmount;
        this.suppAcctAmount = suppAcctAmount;
        this.profitAndLossValue = isProfitAndLossValue;
    }

    public boolean isHasCash() {
        return hasCash;
    }

    public void setHasCash(boolean hasCash) {
        this.hasCash = hasCash;
    }

    public boolean isHasPltype() {
        return hasPltype;
    }

    public void setHasPltype(boolean hasPltype) {
        this.hasPltype = hasPltype;
    }

    public boolean isHasOther() {
        return hasOther;
    }

    public void setHasOther(boolean hasOther) {
        this.hasOther = hasOther;
    }

    public boolean isHasMainCf() {
        return hasMainCf;
    }

    public void setHasMainCf(boolean hasMainCf) {
        this.hasMainCf = hasMainCf;
    }

    public boolean isHasSuppCf() {
        return hasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        this.hasSuppCf = hasSuppCf;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public BigDecimal getCashAmount() {
        return cashAmount;
    }

    /**
     * Setters store the given reference as is; passing null here overrides the zero default.
     */
    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public BigDecimal getMainCfAmount() {
        return mainCfAmount;
    }

    public void setMainCfAmount(BigDecimal mainCfAmount) {
        this.mainCfAmount = mainCfAmount;
    }

    public BigDecimal getDealactivityAmount() {
        return dealactivityAmount;
    }

    public void setDealactivityAmount(BigDecimal dealactivityAmount) {
        this.dealactivityAmount = dealactivityAmount;
    }

    public BigDecimal getSuppCfAmount() {
        return suppCfAmount;
    }

    public void setSuppCfAmount(BigDecimal suppCfAmount) {
        this.suppCfAmount = suppCfAmount;
    }

    public BigDecimal getSuppAcctAmount() {
        return suppAcctAmount;
    }

    public void setSuppAcctAmount(BigDecimal suppAcctAmount) {
        this.suppAcctAmount = suppAcctAmount;
    }

    /**
     * plMainCf can only change through its setter, since no constructor takes it.
     */
    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    /**
     * Backed by the field that the constructor's last parameter fills.
     */
    public boolean isProfitAndLossValue() {
        return profitAndLossValue;
    }

    public void setProfitAndLossValue(boolean profitAndLossValue) {
        this.profitAndLossValue = profitAndLossValue;
    }
}
