package kd.fi.gl.common;

/**
 * 汇率表汇率转换模式
 */

public class RateConvertMode {
    /**
     * 直接汇率值
     */
    public static final String DIRECTEXCHANGERATE_VALUE = "1";

    /**
     * 间接汇率值
     */
    public static final String INDIRECTEXCHANGERATE_VALUE = "2";
}
