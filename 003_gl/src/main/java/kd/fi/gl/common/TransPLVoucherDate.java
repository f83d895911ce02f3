package kd.fi.gl.common;

/*
 * 结转损益-凭证日期
 */
public class TransPLVoucherDate {

    /**
     * 1-最后一天
     */
    public static final String LASTDAY = "1";

    /**
     * 2-系统日期
     */
    public static final String SYSTEMDAY = "2";

}
