/*
 * Option keys read from the period-end wizard's voucher generation options.
 */
package kd.fi.gl.constant;

public class FPConstant {
    /** 期末结账向导果凭证生成选项选中会计期间 */
    public static final String GENVCH_OPTION_OPENEDPERIOD = "openedperiod";
    /** 期末结账向导果凭证生成选项选中合并凭证分录 */
    public static final String GENVCH_OPTION_MERGEENTRY = "MergeVoucherEntries";
}
