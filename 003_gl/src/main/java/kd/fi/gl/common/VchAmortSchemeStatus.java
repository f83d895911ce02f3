package kd.fi.gl.common;

/**
 * 摊销方案-单据状态
 */

public class VchAmortSchemeStatus {
    /**
     *未使用
     */
    public static final String UNUSED_VALUE = "1";

    /**
     *已使用
     */
    public static final String USED_VALUE = "2";

    /**
     * 已完成
     */
    public static final String FINISHED_VALUE = "3";
    /**
     * 已禁用
     */
    public static final String DISABLED = "4";
}
