/*
 * Lists the field and entry names of the gl_voucheramortacheme form as plain strings. They cover
 * header fields, the record entries, the targetaccounts and destaccounts account entries, a hidden
 * detail entry, and code values for some fields. Several values equal ones in VchAmortConstant,
 * for example FORM_ID, POLICIES_ENTRY, CUSTOM_ENTRY, TARGET_ACCOUNT and DEST_ACCOUNT. Both classes
 * must therefore change together when a field is renamed.
 */
package kd.fi.gl.finalprocess.constant;

public class VoucherAmortConstant {

    /**
     * 单据表头
     */
    public static final String KEY_ENTRY = "entryentity";
    public static final String ORG_ID = "org_id";
    public static final String FORM_ID = "gl_voucheramortacheme";
    public static final String ORG = "org";
    public static final String BOOK_TYPE = "accountbooks";
    public static final String TOTAL_AMOUNT = "totalamount";
    public static final String CURRENCY_LOCAL = "currency";
    public static final String CURRENCY_CUSTOM = "ccurrency";
    public static final String POLICIES_ENTRY = "policies";
    public static final String AMOUNT_IN_POLICIES = "amount";
    public static final String TARGET_LOC = "targetlocal";
    public static final String DEST_LOC = "destlocal";
    public static final String TARGET_ENTRY = "targetaccounts";
    public static final String DEST_ENTRY = "destaccounts";
    /**
     * POLICIES_ENTRY and CUSTOM_ENTRY are the two record entries that
     * VchAmortConstant.getKeyAmortRecord chooses between: style "4" uses custompolicies, and any
     * other style uses policies.
     */
    public static final String CUSTOM_ENTRY = "custompolicies";
    public static final String CUSTOM_AMOUNT = "camount";

    /**
     * 转出科目分录
     */
    public static final String TARGET_ACCOUNT = "targetaccount";
    public static final String TARGET_ORI = "planamount";

    /**
     * 转入科目分录
     */
    public static final String DEST_ACCOUNT = "destaccount";
    public static final String ASSGRP_FORMID = "gl_finalprocess_assgrp";
    public static final String TARGET_ROW_ID = "targetrowid";
    public static final String DEST_ROW_ID = "destrowid";
    public static final String TARGET_ASSGRP = "targetassgrp";
    public static final String TARGET_CURRENCY = "targetcurrency";
    public static final String DEST_CURRENCY = "destcurrency";
    public static final String DEST_RATIO = "destratio";
    public static final String DEST_ORI = "destamount";
    public static final String DEST_ASSGRP = "destassgrp";
    /**
     * DEST_TYPE and VALUE_TYPE share the value desttype, so both name the same field.
     */
    public static final String DEST_TYPE = "desttype";
    /**
     * 摊销内容分录
     */
    public static final String PLAN_PERIOD = "planperiod";
    public static final String AMORTED_PERIOD = "amortperiod";
    public static final String AMORT_STYLE = "amortstyle";
    /**
     * The codes "1" and "4" match the keys of AmortStyle.amortOnPeriodInAvr and
     * AmortStyle.amortOnPeriodInCst, so AmortStyle.getTypeEnum maps these stored values back to
     * those constants.
     */
    public static final String AMORT_STYLE_AVE = "1";
    public static final String AMORT_STYLE_CUSTOM = "4";
    public static final String AMOUNT_PER_PERIOD = "periodamortamount";
    public static final String AMORTED_AMOUNT = "amortamount";
    public static final String AMORT_ABSTRACT = "amortabstract";
    public static final String START_PERIOD = "startperiod";
    public static final String DATE_RANGE = "daterange";
    public static final String BEGIN_DATE = "begindate";
    public static final String END_DATE = "enddate";
    public static final String AMOUNT_CUR_PERIOD = "curamortamount";
    public static final String VALUE_SOURCE = "plantype";
    public static final String VALUE_TYPE = "desttype";
    public static final String RATE = "rate";
    public static final String IS_GENVOUCHER = "isgenvoucher";
    public static final String PLAN_DIRECTION = "plandirection";
    public static final String DEST_DIRECTION = "destdirection";

    /**
     * 摊销明细隐藏分录
     */
    public static final String DETAIL_ORI_ALL = "detailoritotal";
    public static final String DETAIL_LOC_ALL = "detailloctotal";
    public static final String DETAIL_ASSGRP_ID = "detailassgrp";
    public static final String DETAIL_ROW_ID = "detailrowid";
    public static final String DETAIL_ACCOUNT_ID = "detailaccount";
    public static final String DETAIL_ENTRY = "detailentry";
    public static final String DETAIL_CURRENCY = "detailcurrency";
    /**
     * The status field holds one of the four codes that follow, "1" to "4".
     */
    public static final String AMORT_STATUS = "status";
    public static final String AMORT_STATUS_START = "1";
    public static final String AMORT_STATUS_ING = "2";
    public static final String AMORT_STATUS_END = "3";
    public static final String AMORT_STATUS_BAN = "4";
    public static final String PERIOD_DETAIL = "perioddetail";
    /**
     * 辅助核算字段前后缀
     */
    public static final String TARGET_ASSIST_SUFFIX = "target";
    public static final String DEST_ASSIST_SUFFIX = "dest";
    public static final String DETAIL_ASSIST_PREFIX = "detailcomassist";

    /**
     * 摊销方案固定值类型
     */
    public static final String PLAN_TYPE_FIXED = "0";


    /**
     * Pairs RATIO with the code "1" and AMOUNT with "2". getValue returns the code, and the field
     * is assigned only in the constructor. There is no lookup from a code back to a constant here,
     * so callers compare stored values against getValue().
     */
    public enum DestType {
        RATIO("1"),
        AMOUNT("2");
        private String value;

        DestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
