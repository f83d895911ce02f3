/*
 * Holds keys for the cash-flow table gl_cashflow: end period, amount and count. It also gets
 * IcashFlow's constants through the interface.
 */
package kd.fi.gl.constant;

public class CashFlow extends GLField implements ICashFlow {
    /** 现金流量表 */
    public static final String ENTITY = "gl_cashflow";

    /** 期间 */
    public static final String END_PERIOD = "endperiod";

    /**
     * 交易金额
     */
    public static final String AMOUNT = "amount";

    /**
     * 业务凭证数量
     */
    public static final String COUNT = "count";

}
