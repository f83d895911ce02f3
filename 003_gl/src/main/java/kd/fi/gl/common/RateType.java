/*
 * Exchange rate type codes: "1" means fixed and "2" means floating.
 */
package kd.fi.gl.common;

public class RateType {
    /**
     * 固定汇率值
     */
    public static final String FIXEXCHANGERATE_VALUE = "1";

    /**
     * 浮动汇率值
     */
    public static final String FLOATEXCHANGERATE_VALUE = "2";
}
