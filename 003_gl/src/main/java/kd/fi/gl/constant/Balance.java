/*
 * Holds field keys for the balance table gl_balance. Year-begin, debit, credit and period-end
 * figures each come as a quantity, original-currency and local-currency key. Further keys give the
 * end period, voucher count, measure unit, currency and organization. The class extends GLField
 * and implements IBalance, so their constants are reachable through it too.
 */
package kd.fi.gl.constant;

public class Balance extends GLField implements IBalance {

    /** 余额表 */
    public static final String ENTITY = "gl_balance";

    /** 期间 */
    public static final String END_PERIOD = "endperiod";

    /** 年初数量 */
    public static final String BEGIN_QTY = "beginqty";
    /** 年初原币 */
    public static final String BEGIN_FOR = "beginfor";
    /** 年初本位币 */
    public static final String BEGIN_LOCAL = "beginlocal";

    /** 借方数量 */
    public static final String DEBIT_QTY = "debitqty";
    /** 借方原币 */
    public static final String DEBIT_FOR = "debitfor";
    /** 借方本位币 */
    public static final String DEBIT_LOCAL = "debitlocal";

    /** 贷方数量 */
    public static final String CREDIT_QTY = "creditqty";
    /** 贷方原币 */
    public static final String CREDIT_FOR = "creditfor";
    /** 贷方本位币 */
    public static final String CREDIT_LOCAL = "creditlocal";

    /** 期末数量 */
    public static final String END_QTY = "endqty";
    /** 期末原币 */
    public static final String END_FOR = "endfor";
    /** 期末本位币 */
    public static final String END_LOCAL = "endlocal";

    /**
     * 业务凭证数量
     */
    public static final String COUNT = "count";

    /**
     * 计量单位
     */
    public static final String MEASUREUNIT = "measureunit";

    /**
     * 币别
     */
    public static final String CURRENCYID = "currencyid";

    /**
     * 核算组织
     */
    public static final String ORGID = "orgid";
}
