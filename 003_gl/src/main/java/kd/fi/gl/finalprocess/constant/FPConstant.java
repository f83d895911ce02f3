/*
 * Holds one shared string constant for other classes to reference.
 */
package kd.fi.gl.finalprocess.constant;

public class FPConstant {

    /**
     * 生成凭证进度条缓存Key
     */
    public static final String progressCacheKey = "FPCreateVoucher";
}
