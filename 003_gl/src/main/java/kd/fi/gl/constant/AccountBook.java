/*
 * Holds field-key strings for the account book entity gl_accountbook. These cover its header
 * fields and two entry tables, b_entry for business units and o_entry for accounting
 * organizations, each with its own field keys. BookVersion extends this class, so every key here
 * is reachable through BookVersion as well.
 */
package kd.fi.gl.constant;

/**
 * 账簿
 */
public class AccountBook extends GLField {
    /** 账簿 */
    public static final String ENTITY = "gl_accountbook";
    /** 期间类型 */
    public static final String PERIOD_TYPE = "periodtype";
    /**
     * Key of the book's start period, alongside CURPERIOD for the current one.
     */
    public static final String START_PERIOD = "startperiod";
    /** 当前期间 */
    public static final String CURPERIOD = "curperiod";
    /** 是否结束初始化 */
    public static final String ISENDINIT = "isendinit";
    /** 会计准则 */
    public static final String BOOKSTYPE = "bookstype";
    /** 是否启用业务单元核算 */
    public static final String ISBIZUNIT = "isbizunit";
    /** 汇率表 */
    public static final String EXRATETABLE = "exratetable";
    /** 账簿默认凭证类型 */
    public static final String DEFAULTVOUCHERTYPE = "defaultvouchertype";
    /** 科目表 */
    public static final String ACCOUNTTABLE = "accounttable";
    /** 现金流量初始化期间 */
    public static final String CASH_INITPERIOD = "cashinitperiod";
    /** 现金流量是否结束初始化 */
    public static final String CASH_ISENDINIT = "isendinitcashflow";
    /** 核算体系 */
    public static final String ACCOUNTING_SYS = "accountingsys";
    /** 会计科目属性 */
    public static final String BOOKS_TYPE_ACCOUNT_TYPE = "bookstype.accounttype";
    /** 是否启用 */
    public static final String IS_ENABLE = "enable";
    /** 本年利润科目 */
    public static final String YEAR_PROFIT_ACCT = "yearprofitacct";
    /** 是否启用预算 */
    public static final String IS_BUDGET = "isbudget";
    /** 是否局部适用 */
    public static final String LOCAL_SET = "localset";
    /** 局部适用日期 */
    public static final String LOCAL_SET_DATE = "localsetdate";

    /** 适用于业务单元 */
    public static final String B_ENTRY = "b_entry";
    /**
     * Field key used with the b_entry entry table.
     */
    public static final String ENTRY_B_APP = "b_app";
    /** 关联账簿 */
    public static final String ENTRY_B_RELATEBOOK = "b_relatebook";
    /**
     * Companion key to ENTRY_B_RELATEBOOK, declared right after it.
     */
    public static final String ENTRY_B_RELATEBOOKSHOW = "b_relatebookshow";
    /** 适用于核算组织 */
    public static final String O_ENTRY = "o_entry";
    /**
     * Field key used with the o_entry entry table.
     */
    public static final String ENTRY_O_APP = "o_app";
    /** 关联组织 */
    public static final String ENTRY_O_RELATEORG = "o_relateorg";
}
