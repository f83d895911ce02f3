/*
 * Schema for the gl_vouchertype base data, exposing the field keyed "islimitmultdc" as
 * multiDebitAndCredit; INSTANCE holds a shared copy.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.basedata.BaseDataWithCtrlStrategySchema;
import kd.fi.bd.model.schema.property.Prop;

public class VoucherTypeSchema extends BaseDataWithCtrlStrategySchema {

  public static final VoucherTypeSchema INSTANCE = new VoucherTypeSchema();

    public final Prop multiDebitAndCredit = new Prop(entity, "islimitmultdc");
    
    
    public VoucherTypeSchema() {
        super("gl_vouchertype");
    }
}
