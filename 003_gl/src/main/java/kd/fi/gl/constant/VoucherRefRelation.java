/*
 * Holds the entity key and property keys of the voucher relation record, which links a source book
 * and voucher to a target book and voucher.
 */
package kd.fi.gl.constant;

public class VoucherRefRelation {
	public static final String GL_VOUCHER_RELATION = "gl_voucher_relation";
	/**
	 * 源账簿
	 */
	public static final String SRCBOOK = "srcbook";
	/**
	 * 目标账簿
	 */
	public static final String DESTBOOK = "destbook";
	/**
	 * 源凭证ID
	 */
	public static final String SRCVOUCHERID = "srcvoucherid";
	/**
	 * 目标凭证ID
	 */
	public static final String DESTVOUCHERID = "destvoucherid";
}
