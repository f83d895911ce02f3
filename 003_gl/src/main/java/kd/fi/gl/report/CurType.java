package kd.fi.gl.report;

/**
 * 币别选项
 * 
 */
public enum CurType {
    /**
     * 本位币
     */
    NATIVE,
    /**
     * 原币
     */
    FOREIGN,
    /**
     * 汇率币
     */
    BASE,
    /**
     * 全部币别
     */
    ALL;
}
