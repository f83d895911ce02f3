/*
 * Bill schema for entity "gl_voucher_relation", naming the keys that link a source voucher and
 * book to a destination voucher and book and the conversion rule.
 */
package kd.fi.gl.model.schema.synvoucher;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

public class SynVoucherRelationSchema extends BillSchema{
	  
	public static final SynVoucherRelationSchema INSTANCE = new SynVoucherRelationSchema();
	
	//转换源凭证
	public final Prop srcVoucher = new Prop(entity, "srcvoucherid");
	//目标凭证ID
	public final Prop destVoucher = new Prop(entity, "destVoucherid");
	//转换后核算主体
	public final Prop destBook = new Prop(entity, "destbook");
	//转换前核算主体
	public final Prop srcBook = new Prop(entity, "srcbook");
	//凭证转换规则
	public final Prop rule = new Prop(entity, "ruleid");
	
	
	
	/**
	 * Protected, so code outside this package and its subclasses reaches the schema only through
	 * INSTANCE.
	 */
	protected SynVoucherRelationSchema() {
		super("gl_voucher_relation");
	}
}
