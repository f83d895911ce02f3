/*
 * Holds operation option keys for vouchers; setEditAction stores its flag in ThreadCache under the
 * EDIT_ACTION key.
 */
package kd.fi.gl.common;

import kd.bos.cache.ThreadCache;

public class VoucherOpOption {
	//设置保存时当前操作的业务
	public final static String EDIT_ACTION = "edit_action";
	public static final String IS_DAP_VOUCHER = "isdap";

	public static boolean isEditAction() {
		return Boolean.TRUE;
	}

	public static void setEditAction(Boolean value) {
		ThreadCache.put(VoucherOpOption.EDIT_ACTION, value);
	}

}
