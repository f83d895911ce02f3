/*
 * String codes 1 to 3 that classify a cash-flow item as a main-table, schedule or
 * supplementary-information item.
 */
package kd.fi.gl.common;

public class CashflowItemType
{
    /**
     * 主表项目
     */
    public final static String MASTER_ITEM       = "1";

    /**
     * 附表项目
     */
    public final static String SCHEDULE_ITEM     = "2";

    /**
     * 补充资料项目
     */
    public final static String SUPPLEMENTARY_ITEM = "3";

}
