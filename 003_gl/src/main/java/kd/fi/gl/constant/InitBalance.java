/*
 * Field names of the initial balance entity. It inherits GLField's common fields and IBalance's
 * year totals, so InitBalance.ORG and InitBalance.YEAR_DEBIT_QTY both resolve.
 */
package kd.fi.gl.constant;

public class InitBalance extends GLField implements IBalance {
    /**
     * Same text as EntityName.GL_INITBALANCE.
     */
    public static final String ENTITY = "gl_initbalance";
    //本年期初借方数量
    public static final String BEGIN_DEBITQTY = "begindebitqty";
    //本年期初借方原币
    public static final String BEGIN_DEBITFOR = "begindebitfor";
    //本年期初借方本位币
    public static final String BEGIN_DEBITLOCAL = "begindebitlocal";
    //本年期初贷方数量
    public static final String BEGIN_CREDITQTY = "begincreditqty";
    //本年期初贷方原币
    public static final String BEGIN_CREDITFOR = "begincreditfor";
    //本年期初贷方本位币
    public static final String BEGIN_CREDITLOCAL = "begincreditlocal";

    // 本年损益数量
    public static final String YEAR_PROFIT_DEBIT_QTY = "yearprofitdebitqty";
    // 本年损益原币
    public static final String YEAR_PROFIT_DEBIT_FOR = "yearprofitdebitfor";
    // 本年损益本位币
    public static final String YEAR_PROFIT_DEBIT_LOCAL = "yearprofitdebitlocal";
    // 本年损益数量
    public static final String YEAR_PROFIT_CREDIT_QTY = "yearprofitcreditqty";
    // 本年损益原币
    public static final String YEAR_PROFIT_CREDIT_FOR = "yearprofitcreditfor";
    // 本年损益本位币
    public static final String YEAR_PROFIT_CREDIT_LOCAL = "yearprofitcreditlocal";

    //余额方向：1-借，0-贷
    public static final String CURLOCAL = "curlocal";

    // 是否被删除
    public static final String ISDELETED = "isdeleted";
    // Tab选项卡
    public static final String TAB_BEGIN = "tabbegin";
    /**
     * Tab key, alongside TAB_BEGIN.
     */
    public static final String TAB_YEAR = "tabyear";
    /**
     * Third tab key, for the year profit and loss figures.
     */
    public static final String TAB_YEARPROFIT = "tabyearprofit";
}
