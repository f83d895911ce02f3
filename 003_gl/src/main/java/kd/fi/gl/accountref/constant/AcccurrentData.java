/*
 * Row of the current-account ledger. On top of the shared balance fields it adds amounts and their
 * outstanding balances, a local currency id, business and expiry dates, the voucher and voucher
 * entry the row came from, a write-off status, a source type, a modify time, a master id and an
 * effective-date range. The public string constants are field keys named after these properties,
 * but the class itself never reads them. Every property is a nullable object with a plain getter
 * and setter and no validation.
 */
package kd.fi.gl.accountref.constant;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 往来数据对象
 */
public class AcccurrentData extends AbstractBalData {

    public static final String ORG = "org";
    public static final String PERIOD = "period";
    public static final String ACCOUNT = "account";
    public static final String VOUCHERENTRY = "voucherentry";
    public static final String VOUCHERID = "voucherid";
    public static final String STATUS = "status";
    public static final String SOURCETYPE = "sourcetype";
    public static final String EXPIREDATE = "expiredate";
    public static final String DESCRIPTION = "description";
    public static final String BIZNUM = "biznum";
    public static final String BIZ_DATE = "bizdate";
    public static final String AMOUNTBALFOR = "amountbalfor";
    public static final String AMOUNTBAL = "amountbal";
    public static final String AMOUNTFOR = "amountfor";
    public static final String AMOUNT = "amount";
    public static final String LOCALCURRENCY = "localcurrency";
    public static final String MASTERID = "masterid";
    public static final String EFFECTIVE_DATE = "effectivedate";
    public static final String UN_EFFECTIVE_DATE = "uneffectivedate";
    public static final String BOOKEDDATE = "bookeddate";

    /**
     * Status code for a row that is not written off. Status is kept as a String, so compare it
     * with equals rather than ==.
     */
    public static final String STATUS_NOT_WRITEOFF = "0";

    /**
     * Each BigDecimal amount starts null and no setter replaces null with zero, so code that sums
     * these fields must handle null itself.
     */
    private BigDecimal amountFor;
    private BigDecimal amountBalFor;
    private Long localCurrency;
    private BigDecimal amount;
    private BigDecimal amountBal;
    private Date bizDate;
    private Date expireDate;
    private String bizNum;
    private String description;
    /**
     * These hold the ids of the voucher and voucher entry. SingleAccountRefContext keys its
     * entry-to-assist-group map by voucher entry ids of this kind.
     */
    private Long voucherId;
    private Long vchEntryId;
    private String status;
    private String sourceType;
    /**
     * modifyTime has no matching key constant among those above, unlike most other properties
     * here.
     */
    private Date modifyTime;
    /**
     * This masterId is a separate field from the inherited acctMasterId, so setting one never
     * changes the other.
     */
    private Long masterId;
    /**
     * The Date fields store the object passed in, not a copy, so a caller that later mutates that
     * Date also changes this row.
     */
    private Date effectivedate;
    private Date uneffectivedate;

    public BigDecimal getAmountFor() {
        return this.amountFor;
    }

    public void setAmountFor(BigDecimal lAmountFor) {
        this.amountFor = lAmountFor;
    }

    public BigDecimal getAmountBalFor() {
        return this.amountBalFor;
    }

    public void setAmountBalFor(BigDecimal lAmountBalFor) {
        this.amountBalFor = lAmountBalFor;
    }

    public Long getLocalCurrency() {
        return this.localCurrency;
    }

    public void setLocalCurrency(Long lLocalCurrency) {
        this.localCurrency = lLocalCurrency;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(BigDecimal lAmount) {
        this.amount = lAmount;
    }

    public BigDecimal getAmountBal() {
        return this.amountBal;
    }

    public void setAmountBal(BigDecimal lAmountBal) {
        this.amountBal = lAmountBal;
    }

    public Date getBizDate() {
        return this.bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getExpireDate() {
        return this.expireDate;
    }

    public void setExpireDate(Date dExpireDate) {
        this.expireDate = dExpireDate;
    }

    public String getBizNum() {
        return this.bizNum;
    }

    public void setBizNum(String sBizNum) {
        this.bizNum = sBizNum;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String sDescription) {
        this.description = sDescription;
    }

    public Long getVoucherId() {
        return this.voucherId;
    }

    public void setVoucherId(Long lVoucherId) {
        this.voucherId = lVoucherId;
    }

    public Long getVchEntryId() {
        return this.vchEntryId;
    }

    public void setVchEntryId(Long lVchEntryId) {
        this.vchEntryId = lVchEntryId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String strStatus) {
        this.status = strStatus;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(String strSourceType) {
        this.sourceType = strSourceType;
    }


    /**
     * Returns null until setModifyTime has been called.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date dModifyTime) {
        this.modifyTime = dModifyTime;
    }

    public Long getMasterId() {
        return masterId;
    }

    /**
     * Only this class's own masterId is written; getAcctMasterId keeps whatever was set on the
     * base class.
     */
    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Date getEffectivedate() {
        return effectivedate;
    }

    public void setEffectivedate(Date effectivedate) {
        this.effectivedate = effectivedate;
    }

    public Date getUneffectivedate() {
        return uneffectivedate;
    }

    public void setUneffectivedate(Date uneffectivedate) {
        this.uneffectivedate = uneffectivedate;
    }
}
