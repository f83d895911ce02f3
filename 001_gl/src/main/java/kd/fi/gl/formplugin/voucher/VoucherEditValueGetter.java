/*
 * Reads voucher header and entry-row values out of an edit form's data model and returns them with
 * typed casts. Each getter calls the model on demand, so a value always reflects the model's
 * current state and nothing is cached here. Header getters read a field by key, and row getters
 * pass a row index of the "entries" grid. Most amount getters turn a null into zero so callers can
 * do arithmetic without null checks. Id getters unbox directly, so an unset reference field makes
 * them throw.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.ContextUtil;

public class VoucherEditValueGetter {

    private final IDataModel voucherEditModel;

    /**
     * The model is required; a null argument fails at construction rather than on the first getter
     * call.
     */
    protected VoucherEditValueGetter(IDataModel voucherEditModel) {
        Objects.requireNonNull(voucherEditModel);
        this.voucherEditModel = voucherEditModel;
    }

    /**
     * Casting the Object result to long unboxes it, so an empty field throws NullPointerException
     * and a non-Long value throws ClassCastException.
     */
    protected long getId() {
        return (long) voucherEditModel.getValue("id");
    }

    protected long getOrgId() {
        return (long) voucherEditModel.getValue(Voucher.id_("org"));
    }

    protected long getBookTypeId() {
        return (long) voucherEditModel.getValue(Voucher.id_("booktype"));
    }

    protected long getPeriodId() {
        return (long) voucherEditModel.getValue(Voucher.id_("period"));
    }

    protected DynamicObject getPeriodDynObj() {
        return (DynamicObject) voucherEditModel.getValue("period");
    }

    /**
     * Resolves the account table in force for the voucher's org, book type and period, so all
     * three header fields must already be filled.
     */
    protected long getAccountTableId() {
        return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getBookTypeId(), getPeriodId());
    }

    public DynamicObject getBook() {
        return (DynamicObject) voucherEditModel.getValue("book");
    }

    /**
     * Requires a book on the model; with no book the chained call throws.
     */
    public DynamicObject getExRateTable() {
        return getBook().getDynamicObject("exratetable");
    }

    protected Date getBookDate() {
        return (Date) voucherEditModel.getValue("bookeddate");
    }

    protected Date getBizDate() {
        return (Date) voucherEditModel.getValue("bizdate");
    }

    protected String getStatus() {
        return (String) voucherEditModel.getValue("billstatus");
    }

    protected String getCheckStatus() {
        return (String) voucherEditModel.getValue("ischeck");
    }

    protected String getVoucherBillNo() {
        return (String) voucherEditModel.getValue("billno");
    }

    protected DynamicObject getLoaclCurrency() {
        return (DynamicObject) voucherEditModel.getValue("localcur");
    }

    protected long getSystemUserId() {
        return ContextUtil.getUserId();
    }

    protected String getMainStatus() {
        return (String) voucherEditModel.getValue("mainstatus");
    }

    protected String getSuppStatus() {
        return (String) voucherEditModel.getValue("suppstatus");
    }

    protected String getSourceType() {
        return (String) voucherEditModel.getValue("sourcetype");
    }

    protected boolean isReverse() {
        return (Boolean) voucherEditModel.getValue("isreverse");
    }

    protected boolean isPost() {
        return (Boolean) voucherEditModel.getValue("ispost");
    }

    protected boolean hasReverse() {
        return (Boolean) voucherEditModel.getValue("hasreverse");
    }

    /**
     * An empty field reads as BigDecimal.ZERO, and the next three totals follow the same rule.
     */
    protected BigDecimal getCashUnused() {
        BigDecimal cashUnused = (BigDecimal) voucherEditModel.getValue("cashunused");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlUnused() {
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("plunused");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    protected BigDecimal getCashTotal() {
        BigDecimal cashUnused = (BigDecimal) voucherEditModel.getValue("cashtotal");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlTotal() {
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("pltotal");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    /**
     * Reads the row's currency id from the "entries" grid; like the header ids, it throws if the
     * row has no currency.
     */
    protected long getCurrencyId(int rowIndex) {
        return (long) voucherEditModel.getValue(Voucher.id_("currency"), rowIndex);
    }

    public DynamicObject getAccount(int rowIndex) {
        return (DynamicObject) getEntryValue("account", rowIndex);
    }

    protected long getAccountId(int rowIndex) {
        return (Long) getEntryValue(Voucher.id_("account"), rowIndex);
    }

    protected BigDecimal getCreditLocal(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal) getEntryValue("creditlocal", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getDebitLocal(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal) getEntryValue("debitlocal", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getMainCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal) getEntryValue("maincfamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getSuppCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal) getEntryValue("suppcfamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected DynamicObject getMainCfItem(int rowIndex) {
        return (DynamicObject) getEntryValue("maincfitem", rowIndex);
    }

    protected DynamicObject getSuppCfItem(int rowIndex) {
        return (DynamicObject) getEntryValue("suppcfitem", rowIndex);
    }

    protected DynamicObject getCyrrency(int rowIndex) {
        return (DynamicObject) getEntryValue("currency", rowIndex);
    }

    protected DynamicObject getMeasureunit(int rowIndex) {
        return (DynamicObject) getEntryValue("measureunit", rowIndex);
    }

    /**
     * The stored rate type code is mapped to a RateType through RateType.getRateType.
     */
    protected RateType getRateType(int rowIndex) {
        return RateType.getRateType((String) getEntryValue("ratetype", rowIndex));
    }

    protected DynamicObjectCollection getVoucherEntries() {
        return voucherEditModel.getEntryEntity("entries");
    }
    
    protected int getEntryCount() {
        return voucherEditModel.getEntryRowCount("entries");
    }

    /**
     * With no assist group on the row, a new empty mutable map is returned. Otherwise the group's
     * "value" string is parsed by FlexValueJson into a dimension-to-value map.
     */
    protected Map<String, Object> getAssgrpValue(int rowIndex) {
        DynamicObject assgrpDynValue = (DynamicObject) getEntryValue("assgrp", rowIndex);
        if (assgrpDynValue == null) {
            return new HashMap<>(16);
        }
        FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
        return flexValueJson.getValueMap();
    }

    /**
     * Single path for row-level reads, so every entry getter addresses the same grid by row index.
     */
    private Object getEntryValue(String key, int rowIndex) {
        return voucherEditModel.getValue(key, rowIndex);
    }

    /**
     * A voucher with no book counts as not budget; the null check comes first so getBoolean is
     * only reached when a book is set.
     */
    public boolean isBudget() {
        return getBook() != null && getBook().getBoolean("isbudget");
    }
}
