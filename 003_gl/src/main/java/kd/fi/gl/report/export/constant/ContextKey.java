/*
 * Holds the string keys under which export steps store and look up shared values, so each key is
 * spelled in one place.
 */
package kd.fi.gl.report.export.constant;

public class ContextKey {

    public static final String ROW_META = "rowMeta";

    public static final String FILTER_INFO = "filterInfo";

    /**
     * The same text as flexFieldNames, periodMap, orgCurLocalMap and vouchertypeMap also appears
     * as literal customParam keys in the converters, so changing one of these values breaks those
     * lookups unless the literals change with it.
     */
    public static final String FLEX_FIELD_NAMES = "flexFieldNames";

    public static final String ACCOUNT_NAME_FIELD = "accountNameField";

    public static final String PERIOD_MAP = "periodMap";

    public static final String COLINDEX_MAP = "colIndexMap";

    public static final String ORG_ACCOUNTDC_MAP = "orgAccountdcMap";

    public static final String ORGNAME_MAP = "orgnameMap";

    public static final String ORG_CURLOCAL_MAP = "orgCurLocalMap";

    public static final String ORG_BOOKSTARTPERIOD_MAP = "orgBookStartPeriodMap";

    public static final String VOUCHERTYPE_MAP = "vouchertypeMap";

    public static final String DOWNLOAD_URL = "downloadUrl";


    public static final String TOTAL_COUNT = "totalCount";

    /**
     * totalCount and totalSubtotal are separate keys, so a count and a subtotal can be stored side
     * by side.
     */
    public static final String TOTAL_SUBTOTAL = "totalSubtotal";

    public static final String QPARAM = "qParam";

    public static final String NAME_CTRL_DATE = "nameCtrlDate";

    public static final String COM_ASSIST_COUNT = "comAssistCount";

    //自定义凭证字段
    public static final String CUS_VOUCHER_FIELDS = "cusVoucherFields";

    //最终的pagedataset#pagecounter
    public static final String FINAL_DATASET_BATCH = "finalDataSetBatch";

}
