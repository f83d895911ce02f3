/*
 * Field schema for the gl_voucher form. Header fields such as booked date, book type, account
 * book, period and org hang off the form entity. Entry fields such as account, currency, unit,
 * local and original debit and credit, direction, quantity and assist group hang off the "entries"
 * entry. A shared instance is kept in a static field, and the protected constructor lets a
 * subclass reuse every field for another form name.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.AccountSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.CurrencySchema;
import kd.fi.bd.model.schema.basedata.MeasureUnitSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.basedata.PeriodSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

public class VoucherSchema extends BillSchema{

  public static final VoucherSchema instance=new VoucherSchema();
  
  public final Prop bookedDate=new Prop(entity,"bookeddate");
  public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<BookTypeSchema>(new BookTypeSchema(),entity,"booktype");
  public final BaseDataProp<AccountBookSchema> book = new BaseDataProp<AccountBookSchema>(new AccountBookSchema(),entity,"book");
  public final BaseDataProp<PeriodSchema> period = new BaseDataProp<PeriodSchema>(new PeriodSchema(),entity,"period");
  public final BaseDataProp<OrgSchema> org=new BaseDataProp<OrgSchema>(new OrgSchema(),entity,"org");
  /**
   * Parent of every entry-level field below; it must stay above them because field initializers
   * run in textual order and they read it.
   */
  public final ParentProp entry = new ParentProp(entity, "entries");
  public final BaseDataProp<AccountSchema> account=new BaseDataProp<AccountSchema>(new AccountSchema(),entry,"account");
  public final BaseDataProp<CurrencySchema> currency=new BaseDataProp<CurrencySchema>(new CurrencySchema(),entry,"currency");
  public final BaseDataProp<MeasureUnitSchema>  unit = new BaseDataProp<MeasureUnitSchema>(new MeasureUnitSchema(),entry,"measureunit");

  public final Prop creditLocal=new Prop(entry, "creditlocal");
  public final Prop debitLocal= new Prop(entry, "debitlocal");
  public final Prop debitOri = new Prop(entry, "debitori");
  public final Prop creditOri = new Prop(entry, "creditori");

  public final Prop dc = new Prop(entry, "entrydc");
  public final Prop qty = new Prop(entry, "quantity");
  public final Prop assgrp = new Prop(entry, "assgrp");

  public VoucherSchema() {
    super("gl_voucher");
  }
  protected VoucherSchema(String entity) {
    super(entity);
  }
}
