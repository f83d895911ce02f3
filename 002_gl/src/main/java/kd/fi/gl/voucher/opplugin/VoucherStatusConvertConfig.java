/*
 * Builds the property name from the operation key; for example, audit reads
 * fi.gl.voucher.status.audit and gives an empty string when that property is absent.
 */
package kd.fi.gl.voucher.opplugin;

import kd.fi.bd.service.balance.AppHelper;

/**
 * 凭证操作后的单据状态配置（系统属性 fi.gl.voucher.status.操作），未配置为空
 */
public class VoucherStatusConvertConfig {

    public static String getStatus(String operation) {
        return AppHelper.getSystemProperty("fi.gl.voucher.status." + operation, "");
    }
}
