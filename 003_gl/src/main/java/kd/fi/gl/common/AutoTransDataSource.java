/*
 * Integer codes for where an automatic-transfer line takes its amount: transfer in, outgoing
 * transfers by rate on the ending balance or on debit or credit amounts, and formula, balance,
 * report, Excel and BCM-formula variants for each direction. The values run from 1 to 13 with no
 * gaps, one code per constant.
 */
package kd.fi.gl.common;

public class AutoTransDataSource
{
    /**
     * 结转入
     */
    public static final int TRANS_INTO_VALUE               = 1;

    /**
     * 按汇率结转期末余额
     */
    public static final int TRANS_OUT_ENDBAL_BY_RATE_VALUE = 2;

    /**
     * 按汇率转借方发生额
     */
    public static final int TRANS_OUT_DEBIT_BY_RATE_VALUE  = 3;

    /**
     * 按汇率转贷方发生额
     */
    public static final int TRANS_OUT_CREDIT_BY_RATE_VALUE = 4;

    /**
     * 结转出-公式
     */
    public static final int TRANS_OUT_FORMULA_VALUE        = 5;

    /**
     * 结转入-公式
     */
    public static final int TRANS_IN_FORMULA_VALUE         = 6;

    /**
     * 结转入-余额
     */
    public static final int TRANS_IN_REMAIN_VALUE          = 7;

    /**
     * 结转出-报表
     */
    public static final int TRANS_OUT_RPT_VALUE            = 8;

    /**
     * 结转入-报表
     */
    public static final int TRANS_IN_RPT_VALUE             = 9;

    /**
     * 结转出-excel
     */
    public static final int TRANS_OUT_EXCEL_VALUE          = 10;

    /**
     * 结转入-excel
     */
    public static final int TRANS_IN_EXCEL_VALUE           = 11;

    /**
     * 结转出-BCM公式
     */
    public static final int TRANS_OUT_BCM_FORMULA          = 12;

    /**
     * 结转入-BCM公式
     */
    public static final int TRANS_IN_BCM_FORMULA           = 13;
}
