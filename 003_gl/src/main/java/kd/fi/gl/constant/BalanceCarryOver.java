/*
 * Holds keys for the carry-over balance entity gl_genvch_carryover and its report list. It also
 * holds the business-type codes stored in biztype: "1" checks required entry before adding an
 * assist item, "2" deletes assist accounting, and "3" adds a leaf to tree basic data. Unlike most
 * classes here it does not extend GLField.
 */
package kd.fi.gl.constant;

/**
 * 结转入余额表
 */
public class BalanceCarryOver {
    /**
     * Holds one of the BIZ_TYPE_* codes declared further down.
     */
    public static final String BIZ_TYPE = "biztype";
    public static final String ID = "id";
    public static final String ORG = "orgid";
    public static final String BOOK_TYPE = "booktypeid";
    public static final String ACCOUNT = "accountnumber";
    public static final String CUR_ASSGRP = "curassgrp";
    /**
     * Same key text as Assgrp.FLEX_FIELD.
     */
    public static final String ASSGRP = "flexfield";
    public static final String DIFFERENT_MSG = "differentmsg";
    public static final String DEBIT_FOR = "debitfor";
    public static final String DEBIT_LOCAL = "debitlocal";
    public static final String CREDIT_FOR = "creditfor";
    public static final String CREDIT_LOCAL = "creditlocal";
    public static final String CURRENCY = "currencyid";
    public static final String CURRENCY_LOCAL = "currencylocalid";
    public static final String QUERY_PERIOD = "queryperiodid";
    public static final String ASSIST_DIFFERENT_MSG = "assistdifferentmsg";
    public static final String PERIOD = "periodid";
    /** 生成凭证标志 */
    public static final String GENVOUCHER = "genvoucher";

    /**
     * Key of the report list shown for this entity.
     */
    public static final String REPORT_LISTAP = "reportlistap";

    /** 结转传入余额表实体 */
    public static final String GL_GENVOUCHER_CARRYOVER = "gl_genvch_carryover";

    /** 业务类型 */
    /** 增加辅助项前校验是否必录 */
    public static final String BIZ_TYPE_ADD_MUSTINPUT = "1";
    /** 删除辅助核算 */
    public static final String BIZ_TYPE_DELETE_ASSIST = "2";
    /** 树形基础资料新增叶子节点 */
    public static final String BIZ_TYPE_TREEBASE_ADD_NEWLEAF = "3";
    /** 结转数量 */
    public static final String ACCOUNT_NUM = "accountnum";
    // 计量单位
    public static final String MEASUREUNIT = "measureunit";
    // 期末数量
    public static final String END_QTY = "endqty";

}
