package kd.fi.gl.common;

/**
 * 智能核算执行状态
 */
public class IntellAccountingExeStatus {

    /**
     * 1-处理中
     */
    public static final String processing = "1";

    /**
     * 0-未开始
     */
    public static final String nostart = "0";

    /**
     * 2-已完成
     */
    public static final String finish = "2";
    /**
     * 3-已停止
     */
    public static final String fail = "3";

}
