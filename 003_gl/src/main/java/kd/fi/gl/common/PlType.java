package kd.fi.gl.common;

/**
 * 损益类型枚举
 */
public class PlType {
    /**
     * 非损益
     */
    public static final String NonPprofitLoss = "0";
    /**
     * 收入类
     */
    public static final String IncomeEle = "1";
    /**
     * 成本类
     */
    public static final String CostEle = "2";
    /**
     * 管理费用类
     */
    public static final String ManagementCost = "3";
    /**
     * 销售费用类
     */
    public static final String SellingExpenses = "4";
    /**
     * 财务费用类
     */
    public static final String FinancialCost = "5";
    /**
     * 其它损益类
     */
    public static final String OtherProfitLoss = "6";
}
