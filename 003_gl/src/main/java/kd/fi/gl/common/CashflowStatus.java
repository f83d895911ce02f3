/*
 * Status codes for cash-flow filling or matching. Digits 0 to 3 track the main progress, from not
 * needed through not yet started and partly done to complete. Letters a to c track not yet
 * started, partly done and complete for the cash-flow adjustment.
 */
package kd.fi.gl.common;

public class CashflowStatus
{
    /**
     * 0 - 不需填写现金流量/不需匹配现金流量
     */
    public static final String NO             = "0";

    /***
     * 1 - 还未填写现金流量/还未匹配现金流量
     */
    public static final String NOTYET         = "1";

    /**
     * 2 - 现金流量填写/匹配一半
     */
    public static final String PART           = "2";

    /***
     * 3 - 已完成现金流量填写/匹配
     */
    public static final String YES            = "3";

    /**
     * 还未填写现金流量调整
     */
    public static final String AJUST_NOTYET   = "a";

    /**
     * 现金流量调整填写一半
     */
    public static final String AJUST_PART     = "b";

    /**
     * 已完成调整设置现金流量
     */
    public static final String AJUST_YES      = "c";

}
