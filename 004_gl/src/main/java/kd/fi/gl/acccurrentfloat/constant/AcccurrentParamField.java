/*
 * Defines the shared map keys and the fixed parameter positions that acctage formulas use to read
 * their arguments.
 */
package kd.fi.gl.acccurrentfloat.constant;

/**
 * <h1>按账龄设置参数字段定义</h1>
 * 基于公式参数字段定义findReference的指标，通过该类定义的字段获取参数值</br>
 * 适用于多个公式使用同一参数字段，即分组批量取结果情况</br>
 **/
public class AcccurrentParamField {

    public static final String FORMULANAME = "formulaName";
    //存储所有数据集的key
    public static final String COMMPARAM = "commParam";

    public static final String PARAM_ACCT = "param";

    public static final String FORMULATYPE_ACCT_AGE = "acctage";

    /**
     * These are zero-based positions 0 to 10, one for each argument: org, book type, account,
     * currency, expire date, aging day range, the calculate-by-expire-date flag, booked date, the
     * undue flag and the local-currency flag. The values must stay distinct.
     */
    public static final int IDX_ORG = 0;
    public static final int IDX_BOOK_TYPE = 1;
    public static final int IDX_ACCT = 2;
    public static final int IDX_CURRENCY = 3;
    public static final int IDX_EXPIRE_DATE = 4;
    public static final int IDX_AGING_DAY_FROM = 5;
    public static final int IDX_AGING_DAY_TO = 6;
    public static final int IDX_IS_CACULATEBY_EXPIREDATE = 7;
    public static final int IDX_BOOKED_DATE = 8;
    public static final int IDX_IS_UNDUE = 9;
    public static final int IDX_IS_LOCALCURRENCY = 10;


}
