/*
 * String keys for the accounting notice: the entity id, its table alias, the relation-log entity
 * and the local-currency amount and currency field names, added to NoticeData's keys.
 */
package kd.fi.gl.common;

/**
 * 账务通知相关字段定义
 */
public class ACNoticeData extends NoticeData {

    /**
     * 账务通知单
     */
    public static final String ACNOTICE = "gl_acnotice";
    public static final String ACNOTICE_ALIAS = "t_gl_acnotice";

    /**
     * 关联日志
     */
    public static final String CHECK_LOG = "gl_acnotice_relation";

    /**
     * 本位币金额
     */
    public static final String LOC_AMOUNT = "locamount";

    /**
     * 币别
     */
    public static final String CURRENCY_LOC = "localcur";

}
