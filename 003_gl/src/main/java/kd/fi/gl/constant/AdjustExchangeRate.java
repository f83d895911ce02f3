/*
 * Holds field, entry and button keys for the exchange-gain/loss adjustment bill
 * gl_adjustexchangerate. This includes codes stored in its fields: adjusttype takes "1"
 * (financial) or "2" (budget), and the by-account generation mode takes "1" (all accounts) or "2"
 * (given accounts). These two code sets share values but belong to different fields, so a "1" must
 * be read against its field. Further keys cover the currency-and-rate entry locentry, the
 * given-account entry accountentry, the assist-group entry assgrpentry and the toolbar buttons.
 */
package kd.fi.gl.constant;

/**
 * 汇兑损益调整汇率
 */
public class AdjustExchangeRate extends GLField {
    /** 汇兑损益单据 */
    public static final String ENTITY = "gl_adjustexchangerate";
    /** 单号 */
    public static final String NO = "billno";
    public static final String ID = "id";
    /** 调整类型 */
    public static final String F_ADJUST_TYPE = "adjusttype";
    /**
     * Values stored under F_ADJUST_TYPE; compared as strings, not numbers.
     */
    public static final String ADJUST_TYPE_FINANCIAL = "1"; // 财务调汇
    public static final String ADJUST_TYPE_BUDGET = "2"; // 预算调汇

    /**
     * BD_BOOKS_TYPE_ID is the "_id" form of this key.
     */
    public static final String BD_BOOKS_TYPE = "bookstype";
    public static final String BD_BOOKS_TYPE_ID = "bookstype_id";
    /**
     * The "_id" form of an org field key.
     */
    public static final String BD_ORG_ID = "org_id";
    /** 创建者信息 */
    public static final String K_USER_AVATAR = "useravatarfield";
    public static final String K_CREATOR = "creator";
    /** 损益分录科目 */
    public static final String BD_PL_ACCOUNT = "placcountid";
    /** 辅助核算分录 */
    public static final String FLEX_ASSGRP = "assgrp";
    /** 汇兑损益分录科目 */
    public static final String BD_LOSS_ACCOUNT = "lossaccount";
    /** 按科目汇兑损益 */
    public static final String K_BYPL = "bypl";
    /** 按科目调汇时的科目 */
    public static final String AE_BD_ACCOUNT = "accountid";
    /** 按科目调汇中设置指定科目 */
    public static final String BG_SET_ACCOUNT = "setaccountgroup";
    /** 按科目调汇中的生成方式-全部科目 */
    public static final String IS_SET_ACCOUNT_ALL = "1";
    /** 按科目调汇中的生成方式-指定科目 */
    public static final String IS_SET_ACCOUNT_DEST = "2";
    /** 指定日期汇率 */
    public static final String K_ASSIGNED_DATE_RATE_PANEL = "asigneddateratepanel";
    /** 设置调汇币别 */
    public static final String BG_SET_CURRENCY = "setcuruencygroup";
    /** 调汇方式 */
    public static final String K_ADJUST_STYLE = "adjuststyle";
    /** 币别与汇率分录 */
    public static final String E_LOC_ENTRY = "locentry";
    /**
     * Declared next to E_LOC_ENTRY, under the currency-and-rate entry comment.
     */
    public static final String LE_LOC_CUR = "loccurrency";
    public static final String LE_RATE = "rate";
    /** 设置指定科目分录 */
    public static final String E_ACCOUNT_ENTRY = "accountentry";

    public static final String AE_ASS_GRP_DESC = "assgrpdesc";
    public static final String E_ASS_GRP_ENTRY = "assgrpentry";
    /**
     * The key text is "fieldname", not the constant's name; AGE_ASS_GRP_TYPE_ID is its "_id" form.
     */
    public static final String AGE_ASS_GRP_TYPE = "fieldname";
    public static final String AGE_ASS_GRP_TYPE_ID = "fieldname_id";
    public static final String AGE_MBD_VALUE = "value";
    public static final String AGE_TXT_VAL = "txtval";
    /** 查看汇率 */
    public static final String BTN_VIEW_RATE = "viewrate";

    /**
     * Button keys declared with BTN_VIEW_RATE.
     */
    public static final String BTN_GEN_VOUCHER = "generatevoucher";
    public static final String BTN_QUERY_VOUCHER = "queryvoucher";

    public static final String BTN_DELETE_VOUCHER = "deletevoucher";
}
