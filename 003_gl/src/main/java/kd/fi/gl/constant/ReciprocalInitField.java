/*
 * Gathers the property keys of the ledger reconciliation initialization data: period, beginning
 * and ending amounts in original and local currency, dates, description, business number and
 * reconciliation status. These are added to the keys inherited from GLField.
 */
package kd.fi.gl.constant;

/**
 * 总账对账初始化字段
 */
public class ReciprocalInitField extends GLField {
    /**
     * 期末本币
     */
    public static final String CURLOCAL = "curlocal";
    /**
     * 期初期间
     */
    public static final String ENDINITPERIOD = "endinitperiod";

    /**
     * 期末原币
     */
    public static final String AMOUNTFOR = "amountfor";
    /**
     * 期末本币
     */
    public static final String AMOUNTLOCAL = "amountlocal";
    /**
     * 期初原币
     */
    public static final String BEGINFOR = "beginfor";
    /**
     * 期初本币
     */
    public static final String BEGINLOCAL = "beginlocal";
    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";
    /**
     * 到期日期
     */
    public static final String DEADLINEDATE = "deadlinedate";
    /**
     * 摘要
     */
    public static final String DESCRIPTION = "description";
    /**
     * 业务编号
     */
    public static final String BIZBILLNO = "bizbillno";
    /**
     * 对账状态
     */
    public static final String RECIPROCALRECORD = "reciprocalrecord";

    /**
     * These two values carry a gl_ prefix, unlike the plain property keys above, and differ from
     * each other only by the _bd suffix.
     */
    public static final String ASSIST = "gl_assist";
    public static final String ASSIST_BD = "gl_assist_bd";
}
