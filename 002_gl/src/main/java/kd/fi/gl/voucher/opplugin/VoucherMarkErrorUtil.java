/*
 * Sets errorstatus to "0" and empties errormsg on the given object only; nothing is saved here.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证错误标记：保存后清除标记（errorstatus 1 为已标记）及错误说明
 */
public class VoucherMarkErrorUtil {

    public static void removeError(DynamicObject voucher) {
        voucher.set("errorstatus", "0");
        voucher.set("errormsg", "");
    }
}
