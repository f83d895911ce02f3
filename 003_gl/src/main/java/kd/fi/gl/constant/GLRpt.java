/*
 * Parameter and column keys shared by the ledger reports: filter options, display switches, tree
 * and row identifiers, and assist dimension fields. Some values coincide with other constants, and
 * that is what links them: GL_VOUCHER equals EntityName.GL_VOUCHER, CUR_BASE equals
 * GLField.BASE_CURRENCY, and SHOW_SUM and IS_SHOW_DAILY_SUM share "showdailysum". MEASUREUNIT is
 * "measureunits", plural unlike GLField.UNIT. ZERO_AMOUNT and ZERO_AMOUNT_2 carry one comment but
 * are distinct keys.
 */
package kd.fi.gl.constant;

// 报表系统常量
public final class GLRpt {
    // 核算组织
    public static final String ORG = "org";
    // 使用组织
    public static final String USE_ORG = "useorg";
    // 多核算组织
    public static final String ORGS = "orgs";
    // 去重后组织
    public static final String ORG_VIEW = "orgview";
    // 账簿类型
    public static final String BOOK_TYPE = "booktype";
    // 选择类型
    public static final String SERACHTYPE = "searchtype";
    // 期间类型
    public static final String PERIOD_TYPE = "periodtype";
    // 开始期间
    public static final String START_PERIOD = "startperiod";
    // 结束期间
    public static final String END_PERIOD = "endperiod";
    // 科目表
    public static final String ACCOUNTTABLE = "accounttable";
    // 科目
    public static final String ACCOUNT = "account";
    // 科目级别
    public static final String ACCOUNTLEVEL = "accountlevel";
    // 币别
    public static final String CURRENCY = "currency";
    // 是否显示基础币金额
    public static final String CUR_BASE = "basecurrency";
    // 是否显示全币别金额
    public static final String CUR_ALL = "allcurrency";
    // 显示报告币币别列
    public static final String CURRENCYRPT = "currencyrpt";
    // 单位
    public static final String MEASUREUNIT = "measureunits";
    // 是否显示数量
    public static final String QTY = "showqty";
    // 显示所有单位数量合计
    public static final String SUM_QTY = "showsumqty";
    // 是否显示辅助核算项信息
    public static final String ASSIST = "showassist";
    // 是否只显示最末级科目
    public static final String LEAF_ACCOUNT = "showleafaccount";
    // 不显示无发生，期初期末无余额
    public static final String ZERO_AMOUNT = "nodisplayforzero";
    // 不显示无发生，期初期末无余额
    public static final String ZERO_AMOUNT_2 = "noochide";
    // 不显示无发生，期初为0
    public static final String ZERO_BALANCE = "balancezero";
    // 不显示无发生，年初为0
    public static final String ZERO_YEAR_BAL = "yearbalzero";
    // 不显示无发生,合计为0
    public static final String ZERO_SUM_AMOUNT = "nodisplayforzeroamount";
    // 是否显示跳转按钮
    public static final String SHOW_RPT = "showrpt";
    // 作为多组织报表的组织列
    public static final String SHOW_ORG = "showorg";
    // 是否减损益
    public static final String IS_SUBSTRACT_PL = "issubstractpl";
    // 是否包括所有虚拟核算组织
    public static final String SUP_VIRTUAL = "issupvir";
    // 报表报警级别
    public static final String ORG_TYPE = "orgtype";
    // 凭证
    public static final String GL_VOUCHER = "gl_voucher";
    // 本位币借方
    public static final String DEBIT_LOCAL = "debitlocal";
    // 本位币贷方
    public static final String CREDIT_LOCAL = "creditlocal";
    // 开始日期
    public static final String DATE_BEGIN = "datebegin";
    // 结束日期
    public static final String DATE_END = "dateend";
    // 是否显示日累计类型
    public static final String SHOW_SUM = "showdailysum";

    /**
     * Differs from EntityName.RPT_SUBLEDGER despite the same constant name.
     */
    public static final String RPT_SUBLEDGER = "gl_rpt_subledger";

    /**
     * Equals EntityName.RPT_SUBLEDGER, not this class's RPT_SUBLEDGER.
     */
    public static final String RPT_SUB_HELPER = "gl_rpt_subsidiaryledger";

    /**
     * Assist balance report entity.
     */
    public static final String RPT_ASSIST_BALANCE = "gl_rpt_assistbalance";

    /**
     * Key for the total row.
     */
    public static final String TOTAL = "total";

    // 层级，报表权限用
    public static final String DIM_LEVEL = "dimlevel";
    // 是否显示日累计
    public static final String IS_SHOW_DAILY_SUM = "showdailysum";
    // 是否显示期初期末无余额
    public static final String IS_SHOW_OP_ACCOUNT = "showopaccount";
    // 是否显示组织树
    public static final String SHOW_TREE_ORG = "showtreeorg";
    // 编号
    public static final String NUMBER = "number";
    // 组织名称
    public static final String ORG_NAME = "orgname";
    // 法人名称
    public static final String FORG_NAME = "forgname";
    // 唯一id
    public static final String ROWID = "rowid";
    // 父ID
    public static final String PID = "pid";
    // 是否有子节点
    public static final String ISGROUPNODE = "isgroupnode";
    // 无权点击标记
    public static final String NOLINK = "<nolink>";
    /**
     * Name-control date key.
     */
    public static final String NAMECTRL_DATE = "namectrldate";
    // 辅助属性
    public static final String ASSVAL_NAME = "assvalname";
    // 辅助属性值类型
    public static final String VALUETYPE = "valuetype";
    // 辅助属性类型
    public static final String ASSISTANTTYPE = "assistanttype";
    // 核算项参数
    public static final String FLEX_FIELD = "flexfield";
    /**
     * Entry key "entryentity", the same text as Constant.Entity_Entry.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * Field name column inside the entry.
     */
    public static final String FIELD_NAME = "fieldname";
    /**
     * Value column paired with FIELD_NAME.
     */
    public static final String VALUE = "value";
    /**
     * Same text as EntityName.BOS_ASSISTANTDATA_DETAIL, one of the detail entities in
     * isDetailEntity.
     */
    public static final String ASSIST_DETAIL_ENTITY = "bos_assistantdata_detail";
    /**
     * Key for where a value comes from.
     */
    public static final String VALUESOURCE = "valuesource";
    // 辅助核算
    public static final String COMASSIST = "comassist";
    // 显示其他辅助
    public static final String SHOWCOMASSIST = "showcomassist";
    // 显示其他辅助合计
    public static final String SHOW_SUM_COM_ASSIST = "showsumcomassist";
    // 其他辅助
    public static final String COMASSIST_CUSTOM_LIST_STR = "ComAssistEntityListStr";
    // 不显示现金流内部往来
    public static final String UN_SHOW_INSIDE_CF = "unshowinsidecf";
    // 仅显示现金流内部往来
    public static final String ONLY_SHOW_INSIDE_CF = "onlyshowinsidecf";
    // 辅助核算字段名
    public static final String ASSGRP_FIELD_NAME = "assgrpFieldName";
}
