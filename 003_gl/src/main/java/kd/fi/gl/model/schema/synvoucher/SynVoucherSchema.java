/*
 * Voucher schema bound to entity "gl_voucher_ref", adding the option key "real-time", with
 * INSTANCE as the shared object.
 */
package kd.fi.gl.model.schema.synvoucher;

import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.model.schema.VoucherSchema;

public class SynVoucherSchema extends VoucherSchema{
	
	public static final SynVoucherSchema INSTANCE = new SynVoucherSchema();
	
	public final Prop Option_RealTime = new Prop(this.entity, "real-time");
	
	public SynVoucherSchema() {
		super("gl_voucher_ref");
	}
	
}
