/*
 * Base-data schema with control strategy for entity "gl_voucher_rulecondit", adding the
 * execution-way key "exeway", with INSTANCE built at class initialization.
 */
package kd.fi.gl.model.schema.synvoucher;

import kd.fi.bd.model.schema.basedata.BaseDataWithCtrlStrategySchema;
import kd.fi.bd.model.schema.property.Prop;

public class VoucherConvertRuleSchema extends BaseDataWithCtrlStrategySchema{
	
	public static final VoucherConvertRuleSchema INSTANCE = new VoucherConvertRuleSchema();
	
	//执行方式
	public final Prop exeWay = new Prop(entity, "exeway");
	
	
	public VoucherConvertRuleSchema() {
		super("gl_voucher_rulecondit");
	}

}
