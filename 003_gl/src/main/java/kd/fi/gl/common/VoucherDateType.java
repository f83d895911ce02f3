package kd.fi.gl.common;

/**
 * Description: 凭证中凭证日期的类型常量
 */
public class VoucherDateType {

    /**
     * 期间结束日期
     */
    public static final String PERIODENDDATE_VALUE = "1";

    /**
     * 系统当前日期
     */
    public static final String SYSTEMDATE_VALUE = "2";

}
