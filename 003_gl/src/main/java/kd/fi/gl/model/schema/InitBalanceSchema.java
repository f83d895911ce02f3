/*
 * Field schema for the gl_initbalance form, exposing org and book type base-data fields keyed
 * "org" and "booktype", with one shared instance held in a static field.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

public class InitBalanceSchema extends BillSchema {
	
	public static final InitBalanceSchema instance=new InitBalanceSchema();

    public final BaseDataProp<OrgSchema> org=new BaseDataProp<OrgSchema>(new OrgSchema(),entity, "org");
	
    public final BaseDataProp<BookTypeSchema> bookType=new BaseDataProp<BookTypeSchema>(new BookTypeSchema(),entity, "booktype");
	public InitBalanceSchema() {
		super("gl_initbalance");
	}
	
	
	
}
