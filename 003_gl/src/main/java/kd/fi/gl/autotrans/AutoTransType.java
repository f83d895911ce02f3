package kd.fi.gl.autotrans;

/**
 * @Description: 自动结转方法
 */
public class AutoTransType {
    //转入
    public final static String TRANS_INTO_VALUE = "1";
    //按期末余额比例转出
    public final static String TRANS_OUT_ENDBAL_BY_RATE_VALUE = "2";
    //按借方发生额比例转出
    public final static String TRANS_OUT_DEBIT_BY_RATE_VALUE = "3";
    //按贷方发生额比例转出
    public final static String TRANS_OUT_CREDIT_BY_RATE_VALUE = "4";
    //按公式转出
    public final static String TRANS_OUT_FORMULA_VALUE = "5";
    //按公式转入
    public final static String TRANS_IN_FORMULA_VALUE = "6";
    //转入余额
    public final static String TRANS_IN_REMAIN_VALUE = "7";
    //按报表转出
    public final static String TRANS_OUT_RPT_VALUE = "8";
    //按报表转入
    public final static String TRANS_IN_RPT_VALUE = "9";
    //按excel转出
    public final static String TRANS_OUT_EXCEL_VALUE = "10";
    //按excel转入
    public final static String TRANS_IN_EXCEL_VALUE = "11";
    //按BCM公式转出
    public final static String TRANS_OUT_BCM_FORMULA = "12";
    //按BCM公式转入
    public final static String TRANS_IN_BCM_FORMULA = "13";


}
