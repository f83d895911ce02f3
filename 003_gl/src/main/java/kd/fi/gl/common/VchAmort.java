package kd.fi.gl.common;

/**
 * 凭证摊销
 *
 * */
public class VchAmort {

	/** 合并凭证 */
	public static final String BTN_MERGE_VOUCHER = "mergevoucher";
}
