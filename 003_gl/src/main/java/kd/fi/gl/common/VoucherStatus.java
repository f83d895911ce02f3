package kd.fi.gl.common;

/**
 * Status codes are scoped by group: voucher status uses uppercase letters, check status lowercase
 * letters, and error status digits, so values are compared only within their own group.
 */
public class VoucherStatus {
    /** 凭证状态 */
    public static final String TEMP = "A"; // 暂存
    public static final String SUBMITTED = "B"; // 待审核
    public static final String AUDITTED = "C"; // 已审核
    public static final String CANCELLED = "D"; // 已作废

    /** 凭证校验状态 */
    public static final String NONCHECK = "a"; // 不校验
    public static final String UNCHECK = "b"; // 未校验
    public static final String CHECKED = "c"; // 已校验

    /** 凭证错误状态 */
    public static final String HAS_ERROR = "1"; // 有错误
    public static final String NO_ERROR = "0"; // 无错误
}
