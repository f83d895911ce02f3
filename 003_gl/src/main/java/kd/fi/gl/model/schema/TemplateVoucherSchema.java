/*
 * Field schema for the gl_templatevoucher form with org and book type fields. Its book type is
 * keyed "bookstype" directly instead of through overrideKey, because this class extends
 * BillSchema, not EndingProcessSchema.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

public class TemplateVoucherSchema extends BillSchema {

    public static final TemplateVoucherSchema instance=new TemplateVoucherSchema();

    public TemplateVoucherSchema() {
        super("gl_templatevoucher");
    }

    public final BaseDataProp<OrgSchema> org=new BaseDataProp<OrgSchema>(new OrgSchema(),entity, "org");

    public final BaseDataProp<BookTypeSchema> bookType=new BaseDataProp<BookTypeSchema>(new BookTypeSchema(),entity, "bookstype");

}
