/*
 * Holds the column layout, grouping keys and summary schemas that the sub-ledger report is built
 * on, plus account and voucher-type lookups that load only when first asked for. The constructor
 * fixes the order of setup. The sort entries are stored first, because the row layout adds a
 * column for each custom sort field. The output index is then created from this query, and the
 * summary schemas come last because each one is derived from the finished layout. Account id sets,
 * the account level transfer and the voucher-type cache are kept once loaded.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.AbstractAccReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.util.GLUtil;

public class SubLedgerReportQuery extends AbstractAccReportQuery {
    /**
     * Column layout of every report row, built once in the constructor from the query options and
     * the custom sort fields.
     */
    private RowMeta rowMeta;
    private SubLedgerOutPutIndex opIndex;
    /** 日时间度合计行 */
    private DataSchema dailySchema;
    /** 期间合计行 */
    private DataSchema periodSchema;
    /**
     * Year total schema. It uses the same grouping as the period and period-opening schemas,
     * unlike the daily one, which also groups by bookeddate.
     */
    private DataSchema yearSchema;
    /** 自定义排序字段（凭证字段）*/
    private List<Object> sortEntry;
    /** 期间的期初行 */
    private DataSchema beginPeriodSchema;
    private DynamicObject selObj;
    /**
     * Group keys for the daily total rows: the same as grp plus bookeddate, with any common assist
     * keys placed right after org.
     */
    private final String[] dailyGrp;
    private final String[] grp;

    public SubLedgerReportQuery(QueryParamRpt qpRpt, List<Object> sortEntry) {
        super(qpRpt);
        List<String> comAssistKeys = qpRpt.getCommonAssistsForGroup();
        // Common assist keys go in at position 1, just after org, and only when common assist sums
        // are shown; otherwise both arrays hold just the listed fields.
        dailyGrp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period",
                "bookeddatestr", "rowtype", "bookeddate", "rowindex");
        grp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period",
                "bookeddatestr", "rowtype", "rowindex");

        // Must be set before initRowMeta, which adds a column for each custom sort field. The
        // output index and the schemas are then built from the finished layout, so these steps
        // keep this order.
        this.sortEntry = sortEntry;
        rowMeta = initRowMeta();
        opIndex = new SubLedgerOutPutIndex(this);
        initSumSchema();
        if (qpRpt.getFilterInfo().containProp("voucherdisplaylimit")) {
            int displayLimit = qpRpt.getFilterInfo().getInt("voucherdisplaylimit");
            // A limit of zero or less from the filter falls back to 100000. Without the filter
            // property, the system setting is used, with the same default.
            this.voucherDisplayLimit = displayLimit > 0 ? displayLimit : 100_000;
        } else {
            this.voucherDisplayLimit = Integer.parseInt(AppHelper.getSystemProperty(
                    "fi.gl.report.subledger.voucherdisplaylimit", "100000"));
        }
    }

    /**
     * Returns the given fields with the common assist keys inserted at comAssistAt, keeping their
     * order. Inserting from the last key backwards at one index does this: for fields [org,
     * account] and keys [a, b] at 1, b gives [org, b, account], then a gives [org, a, b, account].
     * When common assist sums are off, the fields come back unchanged.
     */
    private String[] addComAssistFields(List<String> comAssists, int comAssistAt, String... fields) {
        List<String> collect = Stream.of(fields).collect(Collectors.toList());
        if (qpRpt.isShowComAssistSum()) {
            for (int i = comAssists.size() - 1; i >= 0; i--) {
                collect.add(comAssistAt, comAssists.get(i));
            }
        }
        return collect.toArray(new String[0]);
    }

    private void initSumSchema() {
        dailySchema = getSchemaDaily();
        periodSchema = getSchema();
        yearSchema = getSchema();

        beginPeriodSchema = getSchema();
    }

    private DataSchema getSchemaDaily() {
        return getDataSchema(dailyGrp, getSumBy());
    }

    /**
     * Adds measureunit as the last group key when quantity sums are shown, so totals are kept
     * apart per unit of measure.
     */
    private String[] addMeasureunit(String[] munGrp) {
        List<String> grpList = new ArrayList<>(Arrays.asList(munGrp));
        if (qpRpt.isShowSumQty()) {
            grpList.add("measureunit");
        }
        return grpList.toArray(new String[0]);
    }

    private DataSchema getSchema() {
        return getDataSchema(grp, getSumBy());
    }

    /**
     * Builds the summed measure names from the debit, credit and end template, replacing # with
     * one suffix per enabled amount kind, then appends count. The suffix is for when currency is
     * queried, local always, and rpt and qty when their options are on. For example, the for
     * suffix turns the template into debitfor, creditfor and endfor.
     */
    protected String[] getSumBy() {
        String str = "";
        if (qpRpt.isQueryCurrency()) {
            str += "," + getAmountField().replace("#", "for");
        }
        str += "," + getAmountField().replace("#", "local");
        if (qpRpt.isShowRpt()) {
            str += "," + getAmountField().replace("#", "rpt");
        }
        if (qpRpt.isShowSumQty()) {
            str += "," + getAmountField().replace("#", "qty");
        }

        List<String> sumBys = Arrays.stream(str.split("," )).collect(Collectors.toList());
        sumBys.add("count");
        return sumBys.toArray(new String[0]);
    }

    private String getAmountField() {
        return "debit#,credit#,end#";
    }

    /**
     * All group keys, daily or not, pass through addMeasureunit here, so measure unit grouping
     * follows the quantity-sum option in one place.
     */
    protected DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(addMeasureunit(groupBy),sumBy,getRowMeta());
    }

    /**
     * Builds the columns in a fixed order: key and voucher fields, optional currency, assist group
     * and measure unit, then the local amounts and each optional amount triple. Period, the
     * optional opposite-account columns and the trailing fields follow, and one column per custom
     * sort field comes last. Columns exist only when their option is on, so positions shift with
     * the options and fields are found by name or through the output index.
     */
    private RowMeta initRowMeta() {
        List<Field> fieldList = new ArrayList<>(16);
        fieldList.add(new Field("org", DataType.LongType));
        qpRpt.getCommonAssists().forEach(commonAssist -> fieldList.add(new Field(commonAssist.key, DataType.LongType)));
        fieldList.add(new Field("account", DataType.LongType));
        fieldList.add(new Field("bookeddate", DataType.DateType));
        fieldList.add(new Field("bookeddatestr", DataType.StringType));
        fieldList.add(new Field("bizdate", DataType.DateType));
        fieldList.add(new Field("voucherno", DataType.StringType));
        fieldList.add(new Field("localrate", DataType.BigDecimalType));
        fieldList.add(new Field("desc", DataType.StringType));
        fieldList.add(new Field("rowtype", DataType.StringType));
        fieldList.add(new Field("rowindex", DataType.StringType));

        fieldList.add(new Field("voucherid", DataType.LongType));
        fieldList.add(new Field("fentryid", DataType.LongType));
        fieldList.add(new Field("entrydc", DataType.StringType));
        if(qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currency", DataType.LongType));
        }
        if(qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }
        if(qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }
        // 金额字段
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        if(qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("debitfor", DataType.BigDecimalType));
            fieldList.add(new Field("creditfor", DataType.BigDecimalType));
            fieldList.add(new Field("endfor", DataType.BigDecimalType));
        }
        if(qpRpt.isShowQty()) {
            fieldList.add(new Field("debitqty", DataType.BigDecimalType));
            fieldList.add(new Field("creditqty", DataType.BigDecimalType));
            fieldList.add(new Field("endqty", DataType.BigDecimalType));
        }
        if(qpRpt.isShowPrice()) {
            fieldList.add(new Field("debitprice", DataType.BigDecimalType));
            fieldList.add(new Field("creditprice", DataType.BigDecimalType));
            fieldList.add(new Field("endprice", DataType.BigDecimalType));
        }
        if (qpRpt.isShowRpt()) {
            fieldList.add(new Field("debitrpt", DataType.BigDecimalType));
            fieldList.add(new Field("creditrpt", DataType.BigDecimalType));
            fieldList.add(new Field("endrpt", DataType.BigDecimalType));
        }
        fieldList.add(new Field("period", DataType.LongType));
        if (qpRpt.isShowOpAccount()) {
            fieldList.add(new Field("opaccount", DataType.LongType));
            fieldList.add(new Field("opassgrp", DataType.LongType));
        }
        fieldList.add(new Field("accountseq", DataType.IntegerType));
        fieldList.add(new Field("vtnumber", DataType.StringType));
        fieldList.add(new Field("billno", DataType.StringType));//单据编号
        fieldList.add(new Field("nozero", DataType.StringType));//是否零余额 '0':零余额; '1':非零余额
        fieldList.add(new Field("count", DataType.StringType));
        //自定义排序字段
        MainEntityType voucherEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
        //所有字段
        Map<String, IDataEntityProperty> allFields = voucherEntityType.getAllFields();
        // Sort fields already listed in SubLedgerSortFieldEnum are skipped. A name starting with
        // entries loses its first eight characters, so entries.xxx becomes the entry property xxx.
        // That property's type on gl_voucher picks the column data type.
        if(sortEntry != null && !sortEntry.isEmpty()){
            for(Object obj : sortEntry ){
                DynamicObject sortentry = (DynamicObject)obj;
                String fieldName = sortentry.getString("fieldcombo");
                if(SubLedgerSortFieldEnum.isIn(fieldName)){
                    continue;
                }
                if(fieldName.startsWith("entries")){
                    fieldName = fieldName.substring(8);
                }
                // Long and reference properties both map to a long column. A type that matches
                // none of the branches adds no column for that sort field.
                Class<?> fieldClass = allFields.get(fieldName).getPropertyType();
                if(fieldClass == String.class){
                    fieldList.add(new Field(fieldName, DataType.StringType));
                }else if(fieldClass == long.class || fieldClass == DynamicObject.class){
                    fieldList.add(new Field(fieldName, DataType.LongType));
                }else if(fieldClass == Integer.class){
                    fieldList.add(new Field(fieldName, DataType.IntegerType));
                }else if(fieldClass == BigDecimal.class){
                    fieldList.add(new Field(fieldName, DataType.BigDecimalType));
                }else if(fieldClass == Date.class){
                    fieldList.add(new Field(fieldName, DataType.DateType));
                }else if(fieldClass == Boolean.class){
                    fieldList.add(new Field(fieldName, DataType.BooleanType));
                }
            }
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public SubLedgerOutPutIndex getOutPutIndex() {
        return opIndex;
    }

    public DataSchema getDailySchema() {
        return dailySchema;
    }

    public DataSchema getPeriodSchema() {
        return periodSchema;
    }

    public DataSchema getYearSchema() {
        return yearSchema;
    }

    public DataSchema getBeginPeriodSchema() {
        return beginPeriodSchema;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setOpIndex(SubLedgerOutPutIndex opIndex) {
        this.opIndex = opIndex;
    }

    public void setDailySchema(DataSchema dailySchema) {
        this.dailySchema = dailySchema;
    }

    public void setPeriodSchema(DataSchema periodSchema) {
        this.periodSchema = periodSchema;
    }

    public void setYearSchema(DataSchema yearSchema) {
        this.yearSchema = yearSchema;
    }

    public void setBeginPeriodSchema(DataSchema beginPeriodSchema) {
        this.beginPeriodSchema = beginPeriodSchema;
    }

    public List<Object> getSortEntry() {
        return sortEntry;
    }

    public DynamicObject getSelObj() {
        return selObj;
    }

    public void setSelObj(DynamicObject selObj) {
        this.selObj = selObj;
    }

    private Set<Long> mids = null;//所有的科目masterid
    private Set<Long> ids = null;//所有的科目id
    private Map<Long, Long> acctID2MIDMap;
    private AccountLevelTransfer accountLevelTransfer;
    private LoadingCache<Long, DynamicObject> vchTypeCache;
    /**默认10万张凭证*/
    public final int voucherDisplayLimit;

    /**
     * Collects account master ids from both master id maps, loads every bd_accountview row
     * carrying one of them, and keeps the id-to-master-id map. ids is that map's key set. mids
     * holds only the master ids that were actually found, so a master id with no account row drops
     * out.
     */
    private void initQueryIds() {
        Set<Object> mids = new HashSet<>(getMasterIdMap().keySet());
        Map<Object, TreeNode> allMap = getAllMasterIdMap();
        if(!allMap.isEmpty()) {
            mids.addAll(allMap.keySet());
        }
        QFilter facct = new QFilter("masterid", "in", mids);
        acctID2MIDMap = QueryServiceHelper.query("bd_accountview", "id, masterid",
            new QFilter[] {facct}).stream().collect(Collectors.toMap(acctDyo -> acctDyo.getLong("id"),
            acctDyo -> acctDyo.getLong("masterid")));
        ids = acctID2MIDMap.keySet();
        this.mids = new HashSet<>(acctID2MIDMap.values());
    }

    /**
     * Loads on the first call; getAllQueryIds shares the same load.
     */
    public Set<Long> getAllQueryMids() {
        if(mids == null) {
            initQueryIds();
        }
        return mids;
    }

    public Set<Long> getAllQueryIds() {
        if(ids == null) {
            initQueryIds();
        }
        return ids;
    }

    /**
     * Relies on acctID2MIDMap, which only initQueryIds fills, so getAllQueryMids or getAllQueryIds
     * must have run first. The account id is turned into its master id, which is passed with the
     * org to the level transfer.
     */
    public Long getAcctMidOnLevel(Long orgID, Long acctID) {
        return getAccountLevelTransfer().transfer(orgID, acctID2MIDMap.get(acctID));
    }

    /**
     * Created on first use from all entity orgs, the account table, the end period and the chosen
     * account level, then reused.
     */
    public AccountLevelTransfer getAccountLevelTransfer() {
        if (accountLevelTransfer == null) {
            accountLevelTransfer = new AccountLevelTransfer(qpRpt.getAllEntityOrgs().toArray(new Long[0]),
                qpRpt.getAccountTable(), qpRpt.getEndPeriod(), qpRpt.getAccountLevel());
        }
        return accountLevelTransfer;
    }

    /**
     * Created on first use. It caches the name and number of voucher types that match the base
     * data filter for the report's orgs.
     */
    public LoadingCache<Long, DynamicObject> getVchTypeCache() {
        if (vchTypeCache == null) {
            vchTypeCache = GLUtil.getDyoLoadingCache("gl_vouchertype", "name, number", 500L,
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", qpRpt.getOrgs(), true)});
        }
        return vchTypeCache;
    }

    /**
     * Stays -1 until a caller records the voucher data set size.
     */
    private int vchDataSetSize = -1;

    public int getVchDataSetSize() {
        return vchDataSetSize;
    }

    public void setVchDataSetSize(int vchDataSetSize) {
        this.vchDataSetSize = vchDataSetSize;
    }
}
