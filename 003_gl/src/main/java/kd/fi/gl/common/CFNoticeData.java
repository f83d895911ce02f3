/*
 * Keys for the cash-flow notice: its entity id, table alias, relation-log entity and the main
 * cash-flow item field, added to NoticeData's keys.
 */
package kd.fi.gl.common;

/**
 * 现金流量通知相关字段定义
 */
public class CFNoticeData extends NoticeData {

    /**
     * 现金流量通知单
     */
    public static final String CFNOTICE = "gl_cfnotice";
    public static final String CFNOTICE_ALIAS = "t_gl_cfnotice";

    /**
     * 关联日志
     */
    public static final String CHECK_LOG = "gl_cfnotice_relation";

    public static final String MAINCF = "maincfitem";
}
