/*
 * Base schema for period-end forms. Each subclass passes its form name and shares the book type,
 * voucher type and account book fields. Subclasses that store the book type under another key call
 * overrideKey on bookType in their constructor.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

public class EndingProcessSchema extends BillSchema{
  
  public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<>(new BookTypeSchema(), entity, "booktype");
  public final BaseDataProp<VoucherTypeSchema> voucherType = new BaseDataProp<>(new VoucherTypeSchema(), entity, "vouchertypeid");
  
  public final Prop Key_AccountBook = new Prop(entity, "accountBook");
  
  
  public EndingProcessSchema(String entity) {
    super(entity);
  }
}
