/*
 * Supplies Qing analysis metadata and paged rows for a reciprocal-account query report. getMeta
 * reads a serialized ReportQueryParam from the page cache and runs
 * ReciprocalAcctQueryRpt.queryQing. It then caches the resulting dataset and stores that cache id,
 * plus the built QingMeta, in the "gl" app cache keyed by pageId. getData reads both back, so
 * getMeta must have run for a pageId before getData can return rows. For each page, getData copies
 * row values into arrays ordered by the metadata, resolves write-off voucher numbers through log,
 * record and voucher queries, and then replaces raw base-data ids with numbers, names and
 * flex-dimension values.
 */
package kd.fi.gl.report.qing;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.report.ReciprocalAcctQueryRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * @Description 往来核算的qing数据提供类
 */
public class ReciprocalQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Page-cache key for the Base64-serialized ReportQueryParam; setFilterParameter writes it, and
     * getReportQueryParam and getFilterParameter read it.
     */
    private static final String CACHE_RECIPROCAL_QUERY_PARAM = "reciprocalqueryparam";
    /**
     * Prefix for the app-cache key holding the serialized dataset cache id; pageId is appended so
     * each page keeps its own entry.
     */
    private static final String DATA_CACHE_ID = "reciprocalQingDataProvider_data_cacheId";
    /**
     * Prefix, also suffixed with pageId, for the serialized QingMeta that _getMeta writes and
     * getData reads back.
     */
    private static final String QING_META = "reciprocalQingDataProvider_qingMeta";
    /**
     * Select template for the account lookup; the %s is filled with the per-organization
     * account-name field and aliased to accountname, as getIdFnumberMap does.
     */
    private static final String ACCOUNT_FIELDS = "id, number , %s accountname";

    private static final Log logger = LogFactory.getLog(ReciprocalQingDataProvider.class);

    /**
     * Stores the string as given. Both readers deserialize it from Base64 into a ReportQueryParam,
     * so it must be in that form.
     */
    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put(CACHE_RECIPROCAL_QUERY_PARAM, filterParameter);
    }

    /**
     * Reads the raw string from this plugin's own page cache; getIdFnumberMap deserializes it to
     * find the selected organization.
     */
    public String getFilterParameter() {
        return this.getPageCache().get(CACHE_RECIPROCAL_QUERY_PARAM);
    }

    /**
     * Any throwable from _getMeta, checked or not, is logged as the text from GLUtil.printError
     * and rethrown as a KDBizException carrying that same text.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        try {
            return _getMeta(pageId);
        } catch (Throwable e) {
            String errorStr = GLUtil.printError(e);
            logger.error(errorStr);
            throw new KDBizException(errorStr);
        }
    }

    /**
     * Runs the report query once and uses it for both metadata and data. A copy is scanned for
     * flex column headers, and the dataset itself is cached so getData can page through it later
     * without querying again. The column order built here becomes the index order of getData's
     * field map.
     */
    private QingMeta _getMeta(String pageId) throws Throwable {
        IAppCache appCache = AppCache.get("gl");
        IPageCache pageCache = this.getPageCache(pageId);
        ReportQueryParam queryParam = this.getReportQueryParam(pageCache);
        DataSet dataSet = new ReciprocalAcctQueryRpt().queryQing(queryParam, null);
        // The copy is iterated for assgrp ids so that the original dataset is still available to
        // be cached on the next line.
        List<AbstractReportColumn> assgrpColList = this.getAssgrpColList(dataSet.copy());
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        // The cache id is stored serialized; getData loads rows only when the deserialized id is
        // not null.
        appCache.put(DATA_CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));

        // Fixed columns are added first and the flex columns from getAssgrpColList are appended
        // after them, so flex keys follow the fixed keys in the metadata order.
        List<AbstractReportColumn> columnList = new ArrayList<>();
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("组织", "ReciprocalQingDataProvider_1", "fi-gl-report", new Object[0])), "org", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目名称", "ReciprocalQingDataProvider_2", "fi-gl-report", new Object[0])), "accountname", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目编码", "ReciprocalQingDataProvider_3", "fi-gl-report", new Object[0])), "accountno", "text"));
        // Typed basedata, which getQingType maps to Int, so the raw assgrp id stays numeric in
        // Qing; the column is hidden further down.
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核算维度", "ReciprocalQingDataProvider_4", "fi-gl-report", new Object[0])), "assgrp", "basedata"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("币别", "ReciprocalQingDataProvider_5", "fi-gl-report", new Object[0])), "currencyfield", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("期间", "ReciprocalQingDataProvider_6", "fi-gl-report", new Object[0])), "periodnumber", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("业务日期", "ReciprocalQingDataProvider_7", "fi-gl-report", new Object[0])), "bizdate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("记账日期", "ReciprocalQingDataProvider_18", "fi-gl-report", new Object[0])), "bookeddate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("业务编号", "ReciprocalQingDataProvider_8", "fi-gl-report", new Object[0])), "biznum", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("凭证类型", "ReciprocalQingDataProvider_9", "fi-gl-report", new Object[0])), "vouchertype", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("凭证号", "ReciprocalQingDataProvider_10", "fi-gl-report", new Object[0])), "voucherno", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核销凭证号", "ReciprocalQingDataProvider_11", "fi-gl-report", new Object[0])), "writeoffvoucherno", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("摘要", "ReciprocalQingDataProvider_12", "fi-gl-report", new Object[0])), "desc", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("到期日", "ReciprocalQingDataProvider_13", "fi-gl-report", new Object[0])), "expiredate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("挂账金额", "ReciprocalQingDataProvider_14", "fi-gl-report", new Object[0])), "amountfor", "price"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核销金额", "ReciprocalQingDataProvider_15", "fi-gl-report", new Object[0])), "reciprocalamount", "price"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("余额", "ReciprocalQingDataProvider_16", "fi-gl-report", new Object[0])), "amountbalfor", "price"));
        // entryid is the key used for write-off voucher lookups and is read by setWriteOffVchNo;
        // it is typed price, so getQingType reports it as a Number field.
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("往来记录id", "ReciprocalQingDataProvider_17", "fi-gl-report", new Object[0])), "entryid", "price"));
        columnList.addAll(assgrpColList);
        // A null parent name leaves the captions of top-level columns unchanged; only grouped
        // children get a prefix.
        List<ReportColumn> allReportColumns = this.getAllReportColumns(columnList, null);
        // These columns stay in the metadata, only flagged hidden, because getData needs their
        // values: assgrp and bookeddate form the flex lookup key, and entryid keys the write-off
        // numbers.
        List<String> needHideFields = new ArrayList<>();
        needHideFields.add("assgrp");
        needHideFields.add("entryid");
        needHideFields.add("bookeddate");
        QingMeta qingMeta = this.createQingMeta(allReportColumns, needHideFields);
        // Caching the meta lets getData rebuild the same field index map without recomputing the
        // columns.
        appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));
        return qingMeta;
    }

    /**
     * startRow is treated as 1-based: the slice starts at startRow - 1, so startRow 1 with limit
     * 100 reads cached rows 0 to 99. Each row becomes an array indexed by the field map, and its
     * id-valued slots are later overwritten in place with display values.
     */
    @Override
    public QingData getData(String pageId, int startRow, final int limit) {
        IAppCache appCache = AppCache.get("gl");
        QingMeta qingMeta = SerializationUtils.deSerializeFromBase64(appCache.get(QING_META + pageId, String.class));
        String cacheId = (String) SerializationUtils.deSerializeFromBase64(appCache.get(DATA_CACHE_ID + pageId, String.class));
        final QingData qingData = new QingData();

        // Keys are lowercased meta column keys in meta order, so each index matches the column
        // position Qing expects.
        Map<String, Integer> fieldMap = this.buildQingDataIndexMap(qingMeta);
        List<Object[]> rowList = new ArrayList<>();

        // Id sets exist only for base-data keys present in the meta, so no name lookup is made for
        // columns absent from it.
        Map<String, Set<Long>> baseDataMap = this.initBaseDataMap(fieldMap);
        Map<Long, List<String>> buyerentryVchNoMap = new HashMap<>();

        // Holds the assgrp ids seen on this page, grouped by organization and booked date;
        // RptUtil.getAssgrpNameById resolves flex values for these groups.
        Table<Long, Date, Set<Long>> orgBookedDateAssgrpId = HashBasedTable.create();
        if (cacheId != null) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            List<Row> list;
            int rowCount = cacheDataSet.getRowCount();
            // When the zero-based offset is at or past the row count, for example startRow 51 with
            // 50 cached rows, an empty page is returned instead of reading out of range.
            if (startRow - 1 >= rowCount) {
                list = new ArrayList<>(0);
            } else {
                list = cacheDataSet.getList(startRow - 1, limit);
            }
            // One slot per distinct lowercase key, so every data array lines up with the index
            // map.
            final int size = fieldMap.size();
            String[] fieldNames = cacheDataSet.getRowMeta().getFieldNames();
            final Map<Long, String> reciIdVchNoMap = new HashMap<>();
            final List<Long> acccurrentIds = new ArrayList<>();
            final List<Long> buyerEntryIds = new ArrayList<>();
            final List<Long> writeoffEntryIds = new ArrayList<>();
            for (Row row : list) {
                // Rows without an entryid are dropped entirely and never reach the output.
                if (row.getLong("entryid") == null) {
                    continue;
                }
                Set<Long> assgrpIdSet = orgBookedDateAssgrpId.get(row.getLong("org"), row.getDate("bookeddate"));
                // The set for an (org, bookeddate) pair is created on first use. A row missing
                // either value skips the whole loop body, so its data array is not added either.
                if (CollectionUtils.isEmpty(assgrpIdSet)) {
                    assgrpIdSet = new HashSet<>(32);
                    Long orgId = row.getLong("org");
                    Date bookeddate = row.getDate("bookeddate");
                    if (orgId == null || bookeddate == null) {
                        continue;
                    }
                    orgBookedDateAssgrpId.put(orgId, bookeddate, assgrpIdSet);
                }
                // Collected here so flex values can be fetched in one batch after the page is
                // scanned.
                assgrpIdSet.add(row.getLong("assgrp"));
                // Classifies the row for write-off voucher lookup, using its amounts and voucher
                // number.
                this.processWriteOffVchNO(reciIdVchNoMap, acccurrentIds, buyerEntryIds, writeoffEntryIds, row);
                // Gathers the non-null ids of each base-data column for batched lookups in
                // setBaseDataName.
                for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
                    String key = entry.getKey();
                    Set<Long> ids = entry.getValue();
                    if (row.getLong(key) == null) {
                        continue;
                    }
                    ids.add(row.getLong(key));
                }
                Object[] data = new Object[size];
                // Only fields present in both the cached row meta and the index map are copied;
                // every other slot stays null.
                for (String fieldName : fieldNames) {
                    Integer idx = fieldMap.get(fieldName);
                    if (idx != null) {
                        data[idx] = row.get(fieldName);
                    }
                }
                rowList.add(data);
            }
            // Runs once after the whole page is scanned, so the log queries cover all of the
            // page's entries together.
            this.processWriteOffData(buyerentryVchNoMap, reciIdVchNoMap, buyerEntryIds, writeoffEntryIds);
        }
        Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(8);
        // buyerentryVchNoMap stays empty when no cache id was found, and the write-off column is
        // then left as the dataset supplied it.
        this.setWriteOffVchNo(fieldMap, rowList, buyerentryVchNoMap);
        this.setBaseDataName(rowList, fieldMap, baseDataMap, flexFieldAndPropMap, orgBookedDateAssgrpId);
        qingData.setDataindex(fieldMap);
        qingData.setRows(rowList);
        return qingData;
    }

    /**
     * Looks up each row's entryid and writes the single voucher number, or all numbers joined by
     * commas (for example [V1, V2] becomes "V1,V2"); rows without a map entry keep their existing
     * value.
     */
    private void setWriteOffVchNo(final Map<String, Integer> fieldMap, final List<Object[]> rowList, final Map<Long, List<String>> buyerentryVchNoMap) {
        for (Object[] obj : rowList) {
            final Integer idx = fieldMap.get("writeoffvoucherno");
            final Long entryid = (Long) obj[fieldMap.get("entryid")];
            final List<String> writeoffentryList = buyerentryVchNoMap.get(entryid);
            if (writeoffentryList != null) {
                if (writeoffentryList.size() == 1) {
                    obj[idx] = writeoffentryList.get(0);
                } else {
                    obj[idx] = String.join(",", writeoffentryList);
                }
            }
        }
    }

    /**
     * Resolves, for each page entry, the voucher numbers on the other side of its write-off links.
     * Buyer-side ids are matched on buyerentry in gl_reciprocal_log and write-off-side ids on
     * writeoffentry. Counterpart ids not already known get their voucher id from gl_acccurrent and
     * their billno from gl_voucher. For example, buyer entry 10 linked to entries 20 and 21 with
     * vouchers V7 and V8 ends as 10 -> [V7, V8].
     */
    private void processWriteOffData(final Map<Long, List<String>> buyerentryVchNoMap, final Map<Long, String> reciIdVchNoMap, final List<Long> buyerEntryIds, final List<Long> writeoffEntryIds) {

        final String logSelectFields = "id entryid,buyerentry buyerentryid,writeoffentry writeoffentry";
        final QFilter[] logFilters = new QFilter[]{
                new QFilter("buyerentry", "in", buyerEntryIds)
        };
        final DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log", logSelectFields, logFilters, null);
        final List<Long> byAndWrIds = new ArrayList<>();

        // Iterates a copy so logDataSet can still be read in the pass further down. Counterparts
        // whose voucher number the page already supplied are not queried again.
        for (Row row : logDataSet.copy()) {
            final Long writeoffentryId = row.getLong("writeoffentry");
            if (reciIdVchNoMap.get(writeoffentryId) == null) {
                byAndWrIds.add(writeoffentryId);
            }
        }
        final QFilter[] wrOfflogFilters = new QFilter[]{
                new QFilter("writeoffentry", "in", writeoffEntryIds)
        };
        // Mirror query for the write-off side; its counterparts are the buyer entries.
        final DataSet wrOfflogDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log", logSelectFields, wrOfflogFilters, null);
        for (Row row : wrOfflogDataSet.copy()) {
            final Long buyerentryid = row.getLong("buyerentryid");
            if (reciIdVchNoMap.get(buyerentryid) == null) {
                byAndWrIds.add(buyerentryid);
            }
        }

        // Fetches voucher ids only for counterpart entries whose numbers are still unknown.
        final String byAndWroffentryField = "voucherid byAndWroffentryVoucherid,id";
        final QFilter byAndWroffentryFilter = new QFilter("id", "in", byAndWrIds);
        final DataSet byAndWroffentryDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent", byAndWroffentryField, new QFilter[]{byAndWroffentryFilter}, null);
        final List<Long> byAndWroffVoucherIds = new ArrayList<>();
        for (Row row : byAndWroffentryDataSet.copy()) {
            final Long voucherid = row.getLong("byAndWroffentryVoucherid");
            // A voucher id of 0 is treated as having no voucher and is not queried.
            if (voucherid != 0L) {
                byAndWroffVoucherIds.add(voucherid);
            }
        }
        final QFilter byAndWroffVoucherQFilter = new QFilter("id", "in", byAndWroffVoucherIds);
        final String byAndWroffVoucherField = "id vchid,billno voucherno";
        final DataSet byAndWroffVoucherDt = QueryServiceHelper.queryDataSet("gl_reciprocal_querywriteoffvoucher", "gl_voucher", byAndWroffVoucherField, new QFilter[]{byAndWroffVoucherQFilter}, null);
        // The inner join keeps only counterparts whose voucher was found, and adds their numbers
        // to reciIdVchNoMap alongside those taken from page rows.
        final DataSet byAndWroffVoucherJoinDt = byAndWroffentryDataSet.join(byAndWroffVoucherDt, JoinType.INNER).on("byAndWroffentryVoucherid", "vchid").select(new String[]{"id", "voucherno"}).finish();
        for (Row row : byAndWroffVoucherJoinDt) {
            reciIdVchNoMap.put(row.getLong("id"), row.getString("voucherno"));
        }

        // For each buyer-side link, appends the write-off entry's voucher number to the buyer
        // entry's list. The list is stored only when a number exists, so entries with no
        // resolvable counterpart get no map entry.
        for (Row row : logDataSet) {
            List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("buyerentryid"));
            if (vchNoList == null) {
                vchNoList = new ArrayList<>();
            }
            String writeoffentry = reciIdVchNoMap.get(row.getLong("writeoffentry"));
            if (StringUtils.isNotEmpty(writeoffentry)) {
                vchNoList.add(writeoffentry);
                buyerentryVchNoMap.put(row.getLong("buyerentryid"), vchNoList);
            }
        }
        for (Row row : wrOfflogDataSet) {
            // Mirror pass keyed by the write-off entry; the local named buyerentryid holds the
            // buyer entry's voucher number taken from reciIdVchNoMap.
            List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("writeoffentry"));
            if (vchNoList == null) {
                vchNoList = new ArrayList<>();
            }
            String buyerentryid = reciIdVchNoMap.get(row.getLong("buyerentryid"));
            if (StringUtils.isNotEmpty(buyerentryid)) {
                vchNoList.add(buyerentryid);
                buyerentryVchNoMap.put(row.getLong("writeoffentry"), vchNoList);
            }
        }
    }

    /**
     * Records the entryid. Only when amountfor differs from amountbalfor (the entry is partly or
     * fully written off), it also stores the row's own voucher number and sorts the id by the sign
     * of amountfor: positive goes to the buyer list, negative to the write-off list, zero to
     * neither. For example, amountfor 100 with balance 40 goes to the buyer list; 100 with balance
     * 100 is skipped.
     */
    private void processWriteOffVchNO(final Map<Long, String> reciIdVchNoMap, final List<Long> acccurrentIds, final List<Long> buyerEntryIds, final List<Long> writeoffEntryIds, final Row row) {
        final Long acccurrentId = row.getLong("entryid");
        acccurrentIds.add(acccurrentId);
        final BigDecimal amountfor = row.getBigDecimal("amountfor");
        final BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
        if (amountfor.compareTo(amountbalfor) != 0) {
            final String voucherno = row.getString("voucherno");
            if (StringUtils.isNotEmpty(voucherno)) {
                reciIdVchNoMap.put(acccurrentId, voucherno);
            }
            if (amountfor.compareTo(BigDecimal.ZERO) > 0) {
                buyerEntryIds.add(acccurrentId);
            } else if (amountfor.compareTo(BigDecimal.ZERO) < 0) {
                writeoffEntryIds.add(acccurrentId);
            }
        }
    }

    /**
     * Replaces raw ids with display values per base-data column. assgrp fills the flex columns;
     * accountno gets the account number and also sets accountname; the other keys get item1 of
     * RptUtil.getIdNameMap for the entity in keyToTypeMap. Ids that are not found keep their raw
     * value.
     */
    private void setBaseDataName(final List<Object[]> rowList, final Map<String, Integer> fieldMap, final Map<String, Set<Long>> baseDataMap, final Map<String, List<String>> flexFieldAndPropMap, final Table<Long, Date, Set<Long>> orgBookedDateAssgrpId) {
        // Entity for each base-data column; assgrp has no entry because it is resolved separately.
        final Map<String, String> keyToTypeMap = new HashMap<>();
        keyToTypeMap.put("currencyfield", "bd_currency");
        keyToTypeMap.put("org", "bos_org");
        keyToTypeMap.put("accountno", "bd_accountview");
        keyToTypeMap.put("vouchertype", "gl_vouchertype");
        for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
            final String key = entry.getKey();
            final Integer idx = fieldMap.get(key);
            final Set<Long> ids = entry.getValue();
            if ("assgrp".equals(key)) {
                // Nested by assgrp key string, then flex field, then property to value.
                Map<String, Map<String, Map<String, String>>> assgrpPropsById = RptUtil.getAssgrpNameById(orgBookedDateAssgrpId, flexFieldAndPropMap);
                for (Object[] obj : rowList) {
                    Long assgrp = (Long) obj[idx];
                    // A null or zero assgrp means the row has no dimension, so its flex columns
                    // stay empty.
                    if ((assgrp != null) && (assgrp != 0L)) {
                        final String assgrpKey = this.buildAssgrpKey(fieldMap, obj);
                        Map<String, Map<String, String>> flexMap = assgrpPropsById.get(assgrpKey);
                        if (flexMap != null) {
                            for (Entry<String, Map<String, String>> ff : flexMap.entrySet()) {
                                Map<String, String> propAndVals = ff.getValue();
                                String flexField = ff.getKey();
                                if (CollectionUtils.isEmpty(propAndVals)) {
                                    continue;
                                }
                                for (Entry<String, String> propAndVal : propAndVals.entrySet()) {
                                    String prop = propAndVal.getKey();
                                    String fieldKey = "";
                                    // 属性与核算项同名时直接用属性作字段key
                                    if (prop.equals(flexField)) {
                                        fieldKey = prop;
                                    } else {
                                        // For example, flex field f with property p maps to key
                                        // "f.p"; only keys that exist as Qing columns receive the
                                        // value.
                                        fieldKey = flexField + "." + prop;
                                    }
                                    Integer ffIndex = fieldMap.get(fieldKey);
                                    if (ffIndex != null) {
                                        obj[ffIndex] = propAndVal.getValue();
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("accountno".equals(key)) {
                String entityId = keyToTypeMap.get(key);
                //取科目
                Map<Long, Tuple2<String, String>> baseDataIdFnumberMap = getIdFnumberMap(entityId, ids);
                // The accountno slot receives the number (t1) and the accountname slot the name
                // (t2) from the same lookup.
                Integer accountNameidx = fieldMap.get("accountname");
                for (Object[] obj : rowList) {
                    Long id = (Long) obj[idx];
                    Tuple2<String, String> tuple2 = baseDataIdFnumberMap.get(id);
                    if (null != tuple2) {
                        obj[idx] = tuple2.t1;
                        obj[accountNameidx] = tuple2.t2;
                    }
                }
            } else {
                String entityId = keyToTypeMap.get(key);
                // Only item1 of each tuple is used as the displayed value.
                Map<Long, Tuple<String, String>> baseDataIdNameMap = RptUtil.getIdNameMap(entityId, ids);
                for (Object[] obj : rowList) {
                    Long id = (Long) obj[idx];
                    Tuple<String, String> tuple = baseDataIdNameMap.get(id);
                    if (tuple != null) {
                        obj[idx] = tuple.item1;
                    }
                }
            }

        }
    }

    /**
     * Builds the composite key that RptUtil.getAssgrpNameById uses, from the row's org, bookeddate
     * and assgrp slots; these must still hold a Long, a Date and a Long when this runs.
     */
    private String buildAssgrpKey(final Map<String, Integer> fieldMap, final Object[] data) {
        final Integer orgIdx = fieldMap.get("org");
        final Integer bookedDateIdx = fieldMap.get("bookeddate");
        final Integer assgrpIdx = fieldMap.get("assgrp");
        return RptUtil.buildAssgrpKey((Long) data[orgIdx], (Date) data[bookedDateIdx], (Long) data[assgrpIdx]);
    }

    /**
     * Returns number and name per account id. The name field comes from
     * GLUtil.getAcctNameBySysParam for the organization in the stored filter, so the filter
     * parameter must be set and must carry an org.
     */
    private Map<Long, Tuple2<String, String>> getIdFnumberMap(String entityId, Set<Long> ids) {
        Map<Long, Tuple2<String, String>> result = new HashMap<>();
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", ids)};


        ReportQueryParam queryParam = SerializationUtils.deSerializeFromBase64(this.getFilterParameter());
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        String accountNameField = GLUtil.getAcctNameBySysParam(((Long) org.getPkValue()));
        /**
         * 查询拼接科目名称属性
         * 按核算组织配置
         */
        String accSelectField = String.format(ACCOUNT_FIELDS, accountNameField);
        // try-with-resources closes the dataset once the rows are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".getIdNameMap", entityId, accSelectField, filter, null)) {
            for (Row row : dataSet) {
                result.put(row.getLong("id"), new Tuple2<>(row.getString("number"), row.getString("accountname")));
            }
        }
        return result;
    }

    /**
     * @param qingMeta 轻分析元数据
     * @return 为数据集构建的{@code fieldKey -> rowIndex}的映射
     */
    private Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
        // LinkedHashMap keeps the meta column order, so the assigned indexes follow it.
        Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
        // The counter advances only when a new key is added, so indexes stay contiguous; columns
        // A, a, B give a=0 and b=1.
        int columnSeqNo = 0;
        for (Field col : qingMeta.getColumns()) {
            // 同一字段key只记录第一次出现的位置
            if (!qingDataIndexMap.containsKey(col.getKey().toLowerCase())) {
                // 数据集字段的key要求是小写的
                qingDataIndexMap.put(col.getKey().toLowerCase(), columnSeqNo++);
            }
        }
        return qingDataIndexMap;
    }

    /**
     * Binds to the given pageId, rather than to this plugin's own page cache, which
     * setFilterParameter uses.
     */
    private IPageCache getPageCache(String pageId) {
        return new PageCache(pageId, false);
    }

    /**
     * Flattens column groups recursively. A leaf inside a group gets only its immediate group's
     * caption as a prefix (group G with child C becomes "G-C"), and setCaption changes the column
     * object itself.
     */
    private List<ReportColumn> getAllReportColumns(final List<AbstractReportColumn> columns, final String parentName) {
        final List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (parentName != null) {
                    column.setCaption(new LocaleString(parentName + "-" + column.getCaption().getLocaleValue()));
                }
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                final ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(this.getAllReportColumns(group.getChildren(), group.getCaption().getLocaleValue()));
            }
        }
        return list;
    }

    /**
     * Columns whose isHide is true are left out; those listed in needHideFields are kept but
     * marked hidden. An entity is attached only when the type number equals BaseData's.
     */
    private QingMeta createQingMeta(final List<ReportColumn> columns, final List<String> needHideFields) {
        final QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn column : columns) {
            final ReportColumn reportColumn = (ReportColumn) column;
            if (!reportColumn.isHide()) {
                final String fieldKey = reportColumn.getFieldKey();
                final LocaleString caption = reportColumn.getCaption();
                final String fieldType = reportColumn.getFieldType();
                final int qingType = this.getQingType(fieldType);
                String entity = null;
                if (qingType == QingFieldType.BaseData.toNumber()) {
                    entity = ((ReportColumn) column).getEntityId();
                }
                qingMeta.addColumn(this.createFieldObj(fieldKey, caption, qingType, needHideFields.contains(fieldKey), entity));
            }
        }
        return qingMeta;
    }

    /**
     * basedata maps to Int because these columns carry raw ids here; an unrecognized type returns
     * 0.
     */
    private int getQingType(String fieldType) {
        switch (fieldType) {
            case "basedata":
                return QingFieldType.Int.toNumber();
            case "qty":
            case "price":
            case "amount":
                return QingFieldType.Number.toNumber();
            case "text":
                return QingFieldType.String.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            case "integer":
                return QingFieldType.Int.toNumber();
            default:
                return 0;
        }
    }

    private Field createFieldObj(final String key, final LocaleString name, final int fieldType, final boolean hide, final String entity) {
        final Field field = new Field();
        field.setKey(key);
        field.setName(name);
        field.setFieldType(fieldType);
        field.setHide(hide);
        field.setEntity(entity);
        return field;
    }

    /**
     * Collects the distinct non-null assgrp ids and turns each map from RptUtil.getAllAssgrpName
     * into a text column, using its number as the field key and its name as the caption.
     */
    private List<AbstractReportColumn> getAssgrpColList(DataSet ds) {
        final List<AbstractReportColumn> result = new ArrayList<>(16);
        final Set<Long> assgrpIds = new HashSet<>();
        for (Row d : ds) {
            if (d.getLong("assgrp") == null) {
                continue;
            }
            assgrpIds.add(d.getLong("assgrp"));
        }
        List<Map<String, String>> assgrpNames = RptUtil.getAllAssgrpName(assgrpIds);
        for (final Map<String, String> assgrpName : assgrpNames) {
            result.add(ReportHelper.createColumn(new LocaleString(assgrpName.get("name")), assgrpName.get("number"), "text"));
        }
        return result;
    }

    /**
     * Reads from the supplied page cache, which _getMeta binds to the requested pageId.
     */
    private ReportQueryParam getReportQueryParam(IPageCache pageCache) {
        String queryParamStr = pageCache.get(CACHE_RECIPROCAL_QUERY_PARAM);
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queryParamStr);
    }

    /**
     * Creates empty id sets only for base-data keys present in the field map; the resulting keys
     * decide both which ids are collected and which lookups setBaseDataName performs.
     */
    private Map<String, Set<Long>> initBaseDataMap(Map<String, Integer> fieldMap) {
        Map<String, Set<Long>> result = new HashMap<>();
        final String baseDataStr = "currencyfield,org,assgrp,accountno,vouchertype";
        for (String baseDataField : baseDataStr.split(",")) {
            final Integer idx = fieldMap.get(baseDataField);
            if (idx != null) {
                result.put(baseDataField, new HashSet<>());
            }
        }
        return result;
    }
}
