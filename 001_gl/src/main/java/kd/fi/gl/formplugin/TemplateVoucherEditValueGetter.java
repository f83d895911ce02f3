/*
 * Reads header and entry values from a template voucher edit model and returns them as typed
 * results. Header getters read org, book type, period, local currency, and the cash and
 * profit-loss totals and unused amounts. Entry getters take a row index and read currency,
 * account, local debit and credit, cash-flow items and amounts, and the dimension value. Amount
 * getters turn a null field into zero, so callers can add the results without null checks.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.constant.Voucher.id_;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.ContextUtil;

public class TemplateVoucherEditValueGetter {

  private final IDataModel templateVoucherEditModel;
  protected TemplateVoucherEditValueGetter(IDataModel voucherEditModel) {
    // The model is fixed at construction, and every getter reads it when called, so results follow
    // later edits.
    Objects.requireNonNull(voucherEditModel);
    this.templateVoucherEditModel = voucherEditModel;
  }
  /**
   * The cast result is unboxed to long, so the field must hold a value when this is called; the
   * same holds for the other long getters.
   */
  protected long getOrgId(){
    return (Long)templateVoucherEditModel.getValue(id_("org"));
  }
  protected long getBookTypeId(){
    return (Long)templateVoucherEditModel.getValue(id_("booktype"));
  }
  protected long getPeriodId(){
    return (Long)templateVoucherEditModel.getValue(id_("period"));
  }
  protected long getAccountTableId(){
    // Derived on each call from the current org, book type and period, so all three must be set.
    return AccSysUtil.getCurPeriodAccountTableId(getOrgId(),getBookTypeId(),getPeriodId());
  }
  protected DynamicObject getLoaclCurrency(){
    return (DynamicObject) templateVoucherEditModel.getValue("localcur");
  }
  protected long getSystemUserId(){
    // Comes from the current context, not from the model.
    return ContextUtil.getUserId();
  }
  protected BigDecimal getCashUnused() {
    BigDecimal cashUnused = (BigDecimal)templateVoucherEditModel.getValue("cashunused");
    // For example, an empty cash-unused field returns 0 rather than null.
    return cashUnused == null ? BigDecimal.ZERO : cashUnused;
  }
  protected BigDecimal getPlUnused() {
    BigDecimal plUnused = (BigDecimal)templateVoucherEditModel.getValue("plunused");
    return plUnused == null ? BigDecimal.ZERO : plUnused;
  }
  protected BigDecimal getCashTotal() {
    BigDecimal cashUnused = (BigDecimal)templateVoucherEditModel.getValue("cashtotal");
    return cashUnused == null ? BigDecimal.ZERO : cashUnused;
  }
  protected BigDecimal getPlTotal() {
    BigDecimal plUnused = (BigDecimal)templateVoucherEditModel.getValue("pltotal");
    return plUnused == null ? BigDecimal.ZERO : plUnused;
  }
  protected long getCurrencyId(int rowIndex){
    // Reads the model directly, which is the same as going through getEntryValue.
    return (Long)templateVoucherEditModel.getValue(id_("currency"),rowIndex);
  }
  protected DynamicObject getAccount(int rowIndex){
    return (DynamicObject)getEntryValue("account",rowIndex);
  }
  protected long getAccountId(int rowIndex){
    return (Long)getEntryValue(id_("account"),rowIndex);
  }
  protected BigDecimal getCreditLocal(int rowIndex){
    // For example, a row whose credit is empty returns 0 rather than null.
    BigDecimal bigDecimal = (BigDecimal)getEntryValue("creditlocal",rowIndex);
    return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
  }
  protected BigDecimal getDebitLocal(int rowIndex) {
    BigDecimal bigDecimal = (BigDecimal)getEntryValue("debitlocal",rowIndex);
    return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
  }
  protected BigDecimal getMainCfAmount(int rowIndex){
    BigDecimal bigDecimal = (BigDecimal)getEntryValue("maincfamount",rowIndex);
    return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
  }
  protected BigDecimal getSuppCfAmount(int rowIndex){
    BigDecimal bigDecimal = (BigDecimal)getEntryValue("suppcfamount",rowIndex);
    return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
  }
  protected DynamicObject getMainCfItem(int rowIndex) {
    return (DynamicObject) getEntryValue("maincfitem", rowIndex);
  }
  protected DynamicObject getSuppCfItem(int rowIndex){
    return (DynamicObject)getEntryValue("suppcfitem",rowIndex);
  }
  protected Map<String,Object> getAssgrpValue(int rowIndex){
    DynamicObject assgrpDynValue = (DynamicObject)getEntryValue("assgrp",rowIndex);
    // A row without a dimension value gives an empty map, not null.
    if (assgrpDynValue == null) {
      return new HashMap<>(16);
    }
    // The dimension object's "value" string is parsed by FlexValueJson into the returned map.
    FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
    return flexValueJson.getValueMap();
  }

  private Object getEntryValue(String key,int rowIndex) {
    return templateVoucherEditModel.getValue(key, rowIndex);
  }
}
