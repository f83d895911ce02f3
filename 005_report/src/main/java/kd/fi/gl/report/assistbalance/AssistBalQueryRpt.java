/*
 * Builds the assist-dimension balance report as a DataSet. It reads the report filter, queries the
 * account balance table and the balance log, and, when profit-and-loss vouchers are to be
 * subtracted, the voucher entries plus initial balances. It streams their rows into an
 * AssistBalanceProcessor, which aggregates subtotals and totals that are then sorted, capped and
 * turned into output rows. query is the single entry point; queryExportBalance and
 * batchCalExportBalance steer it through the queryBalanceOnly and exportAll flags, so an export
 * first fetches raw balance rows and then processes them batch by batch. Instance fields carry
 * qParam, nameCtrlDate, the comassist select lists, the captured log and voucher datasets, and the
 * running export total between these calls.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.BalanceAggregateKey;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.FlexUtils.AssistFilterEntry;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.AssistTreeStyleVO;
import kd.fi.gl.vo.NameHistoryVO;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds per-query state in instance fields, so call order matters: getColumns reads qParam set by
 * query, and batchCalExportBalance reads balanceRowMeta, exportBalanceLogDs and exportPlVoucherDs,
 * which only a prior queryExportBalance on the same instance fills.
 */
public class AssistBalQueryRpt extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(AssistBalQueryRpt.class);

    /**
     * Key in the report's custom parameters whose value is the JSON form of an AssistTreeStyleVO;
     * an absent or empty value means a flat display.
     */
    private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";

    /**
     * Assist columns are aliased assval, assval1, assval2 and so on. getAssistFieldIndex finds
     * them in any row meta by this prefix.
     */
    private static final String ASSIST_FIELD_PREFIX = "assval";

    /**
     * Select entries such as "comassist1 comassist1id" for the balance tables, and the same
     * entries prefixed with "entries." for vouchers. setComassist rebuilds both lists on every
     * query.
     */
    private List<String> COMASSIST_BAL_LIST = new ArrayList<>(8);
    private List<String> COMASSIST_VOUCHER_LIST = new ArrayList<>(8);

    private ReportQueryParam reportQueryParam;
    private MulOrgQPRpt qParam;
    private Date nameCtrlDate;
    /**
     * Grand total summed across export batches; the first batch's total is kept as is and later
     * ones are merged into it.
     */
    private AssistBalanceSubtotal totalSubtotal = null;


    /**
     * exportAll lifts the row cap and takes balance rows from balanceList; queryBalanceOnly makes
     * the query stop after fetching the raw datasets.
     */
    private boolean exportAll = false;
    private boolean finalDataSetBatch = false;
    private boolean queryBalanceOnly = false;

    /**
     * Batch of raw balance rows handed in by the exporter, read in place of a fresh balance query
     * when exportAll is set.
     */
    private List<Row> balanceList = null;
    private RowMeta balanceRowMeta = null;
    /**
     * Captured during the balance-only pass so that each export batch can iterate a copy instead
     * of querying again.
     */
    private DataSet exportBalanceLogDs = null;
    private DataSet exportPlVoucherDs = null;

    /**
     * Row cap after the tolerance factor is applied; query sets it and the result list is
     * pre-sized with it.
     */
    int realMaxRowLimit;

    /**
     * Assist column aliases seen so far, without duplicates; exported through the context for the
     * exporter.
     */
    private List<String> flexFieldNames = new ArrayList<>(8);

    /**
     * Voucher entry amounts get v-prefixed aliases so they line up with PL_VOUCHER_AMOUNT_FIELDS
     * and with the initial-balance columns they are unioned with.
     */
    private static final String VOUCHER_SEL_FIELDS = "org,booktype,period,period.periodyear periodyear,entries.assgrp assgrp,entries.account account,entries.currency currency,entries.measureunit measureunit,entries.quantity quantity"
            + ",entries.debitlocal vdebitlocal,entries.debitori vdebitfor,entries.creditlocal vcreditlocal,entries.creditori vcreditfor";


    /**
     * Columns of the tree name dataset, in the same order as the data types given in
     * buildTreeAssistDataSet.
     */
    private static final String [] ASSIST_FLEX_NAMES = new String[] {"treeid", "assvalname", "namectrldate"};


    /**
     * Runs query in balance-only mode, which returns the raw balance dataset ordered by assist
     * fields descending. As a side effect it keeps the balance log and PL voucher datasets on this
     * instance for later batches. It then publishes the query parameters the exporter needs.
     */
    public DataSet queryExportBalance(ReportQueryParam reportQueryParam, Context context) throws Throwable {
        queryBalanceOnly = true;
        DataSet dataSet = query(reportQueryParam, null);
        // The row meta is kept because later batches arrive as bare rows, and RawBalanceRow needs
        // the field positions from this meta.
        balanceRowMeta = dataSet.getRowMeta();
        context.registerContext("qParam", qParam);
        context.registerContext("nameCtrlDate", nameCtrlDate);
        context.registerContext("flexFieldNames", flexFieldNames);
        context.registerContext("comAssistCount", COMASSIST_BAL_LIST.size());
        return dataSet;
    }

    /**
     * Processes one batch of rows from queryExportBalance. The context must hold a Boolean under
     * "finalDataSetBatch", since a missing value fails when it is unboxed. After each batch the
     * merged grand total so far is published back to the context.
     */
    public DataSet batchCalExportBalance(ReportQueryParam reportQueryParam, Context context, List<Row> batchList) throws Throwable {
        exportAll = true;
        finalDataSetBatch = (Boolean) context.query("finalDataSetBatch");
        queryBalanceOnly = false;
        balanceList = batchList;
        DataSet dataSet = query(reportQueryParam, null);
        context.registerContext("totalSubtotal", totalSubtotal);
        return dataSet;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Flex items are prepared on the filter first, because the assist filter entries and
        // dynamic ORM built later read them.
        FlexUtils.preInitFlexItem(reportQueryParam.getFilter(),false);
        this.reportQueryParam = reportQueryParam;
        // System properties give a default cap of 100000 rows and a default tolerance of 1, which
        // leaves the cap unchanged.
        int maxRowLimit = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.assistbalance.showsize", "100000"));
        double subtotalTolerance = Double.parseDouble(AppHelper.getSystemProperty("fi.gl.report.assistbalance.subtotaltolerance", "1"));
        Optional<AssistTreeStyleVO> treeStyle = Optional.empty();
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String paramStr = (String) customParam.get(CACHE_KEY);
        if (StringUtils.isNotEmpty(paramStr)) {
            treeStyle = Optional.of(SerializationUtils.fromJsonString(paramStr, AssistTreeStyleVO.class));
            // a specific level of 0 means no tree style
            boolean isSpecificLevelButWithZero = AssistShowType.SpecificLevel.getValue() == treeStyle.get().getShowType() && treeStyle.get().getSpecificLevel() == 0;
            if (isSpecificLevelButWithZero) {
                treeStyle = Optional.empty();
            }
        }

        qParam = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_assistbalance");
        // Without any child org there is nothing to query, and an empty dataset of this report's
        // shape is returned.
        if (CollectionUtils.isEmpty(qParam.getChildOrg())) {
            return GLUtil.getEmptyDS(this.getClass());
        }

        // Must run before any balance, log or voucher query, because their select lists include
        // the comassist entries it builds.
        setComassist();

        // The period map is built with the end period as both bounds. Its end date becomes
        // nameCtrlDate, the date at which assist names are resolved.
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(qParam.getEndPeriod(), qParam.getEndPeriod());
        nameCtrlDate = periodMap.get(qParam.getEndPeriod()).getEnddate();
        // For example, a cap of 100000 with a tolerance of 1.2 gives 120000 rows, which allows
        // extra subtotal rows before the cut.
        realMaxRowLimit = (int) (maxRowLimit * subtotalTolerance); // multiply the tolerance to over fetch data
        LOG.info("real limit max rows:" + realMaxRowLimit);
        // Export runs pass Integer.MAX_VALUE, so the processor never truncates a batch.
        DataSet assistBalanceDs = queryAssistBalanceSet(reportQueryParam, qParam, exportAll ? Integer.MAX_VALUE : realMaxRowLimit, treeStyle);
        if (assistBalanceDs.isEmpty()) {
            return assistBalanceDs;
        }

        // In balance-only mode the raw balance rows go back unprocessed, without the tree names or
        // the namectrldate column.
        if(queryBalanceOnly){
            return assistBalanceDs;
        }

        if (treeStyle.isPresent()) {
            DataSet assistDataSet = buildTreeAssistDataSet(assistBalanceDs, treeStyle.get());
            assistBalanceDs = joinTreeAssistDataSet(assistBalanceDs, assistDataSet);
        }
        // add query param to result dataset
        assistBalanceDs = assistBalanceDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        return assistBalanceDs;
    }

    /**
     * Left-joins the historical names on treeid, then reselects the original columns, with
     * treename swapped for the historical name where one was found. Rows without a match keep
     * their treename and their column order.
     */
    private DataSet joinTreeAssistDataSet(DataSet result, DataSet assistDataSet) {
        List<String> finalCols = getLeftJoinAssistDataSetCols(result);
        List<String> cols = GLUtil.getDataSetCols(result);
        result = result.join(assistDataSet, JoinType.LEFT)
                .on("treeid", "treeid")
                .select(cols.toArray(new String[0]), new String[]{"assvalname", "namectrldate"})
                .finish().select(finalCols.toArray(new String[0]));
        return result;
    }

    private DataSet buildTreeAssistDataSet(DataSet ds, AssistTreeStyleVO assistTreeStyleVO) {
        // Names are looked up for the entity of the tree style, under the parent org, as of
        // nameCtrlDate.
        NameHistoryVO nameHistoryVO = new NameHistoryVO(assistTreeStyleVO.getEntityId(), qParam.getPorg(), "id,name", nameCtrlDate);
        // The alias of the column holding the tree assist id is read from the thread cache under
        // "_tree_assist_field"; getColumns reads the same key.
        String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");
        // Iterates over a copy so the caller's dataset is not consumed. Total rows are skipped
        // because they carry no assist id.
        for (Row row : ds.copy()) {
            if (!row.get("_rowtype").equals("Total")) {
                nameHistoryVO.addAssId(row.getLong(treeAssistAlias));
            }
        }
        Collection<NameHistoryVO> nameHistoryVOS = Collections.singletonList(nameHistoryVO);
        BaseDataUtil.queryBaseDataByDate(nameHistoryVOS);
        DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.StringType, DataType.DateType};
        // columns: treeid, assvalname, namectrldate
        RowMeta rowMeta = RowMetaFactory.createRowMeta(ASSIST_FLEX_NAMES, dataTypes);
        DataSetBuilder builder = Algo.create(this.getClass().getName() + "buildTreeAssistDataSet").createDataSetBuilder(rowMeta);
        for (NameHistoryVO vo : nameHistoryVOS) {
            vo.getAssIdNameMap().entrySet().stream().forEach(entry -> {
                builder.append(new Object[]{entry.getKey(), // id
                        StringUtils.isEmpty(entry.getValue()) ? null : entry.getValue(), // name
                        vo.getNameCtrlDate()}); // date
            });
        }
        return builder.build();
    }

    /**
     * Builds a select list that mirrors the dataset's columns. Only treename is replaced, by an
     * expression that prefers assvalname when it is not null.
     */
    private List<String> getLeftJoinAssistDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for(Field field: fields){
            if("treename".equals(field.getName())){
                list.add("case when assvalname is null then treename else assvalname end as treename");
            }else{
                list.add(field.getName());
            }
        }
        return list;
    }

    /**
     * Both lists are cleared first, so a disabled option or a missing account table leaves no
     * stale entries from a previous query.
     */
    private void setComassist() {
        COMASSIST_BAL_LIST.clear();
        COMASSIST_VOUCHER_LIST.clear();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        if (!filterInfo.getBoolean("showcomassist")) {
            return;
        }
        DynamicObject acctTableDyn = filterInfo.getDynamicObject("accounttable");
        if (acctTableDyn == null) {
            return;
        }
        DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
        // Comassist properties are numbered from 1 up to the size of the account table's
        // comassistentry collection, and only those present on the filter are taken. For example,
        // 3 entries with only comassist1 and comassist3 on the filter give "comassist1
        // comassist1id" and "comassist3 comassist3id".
        for (int i = 1; i<=accTableColl.size(); i++ ) {
            String fieldKey = "comassist" +i;
            if(filterInfo.containProp(fieldKey)) {
                String fieldKeyId = comAssist_Suffix(fieldKey);
                COMASSIST_BAL_LIST.add(fieldKey + " " + fieldKeyId);
                COMASSIST_VOUCHER_LIST.add("entries." + fieldKey + " " + fieldKeyId);
            }
        }
    }

    /**
     * Appends "id" to the property name, so comassist2 becomes the alias comassist2id.
     */
    private String comAssist_Suffix(String comAssist) {
        return comAssist + "id";
    }

    /**
     * Runs the full pipeline. It parses filters into an account tree, feeds balance rows and then
     * balance log rows into the processor, optionally subtracts PL voucher amounts, computes
     * subtotals, caps and sorts them, and builds the output. In balance-only mode it stops after
     * the raw queries and returns the balance dataset.
     */
    private DataSet queryAssistBalanceSet(ReportQueryParam reportQueryParam, MulOrgQPRpt qParam, int maxRowLimit, Optional<AssistTreeStyleVO> treeStyle) {
        // reset the statistic counters
        AssistSubtotalKey.INIT_COUNT = 0;
        AssistBalanceKey.INIT_COUNT = 0;
        TreeGroupKey.INIT_COUNT = 0;
        AccIDSumUpTree.INIT_COUNT = 0;
        FastKey.INIT_COUNT = 0;
        BalanceUnitVO.INIT_COUNT = 0;

        PerformanceWatch watch = new PerformanceWatch(AssistBalQueryRpt.class, "assist_balance_query", false);
        Boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qParam.getPorg());
        // set enable status of currency group before query database
        AssistBalanceContext.get().setIsEnableCurrencyGroup(qParam.getCurType());

        watch.start("buildAccTreeModel");
        // 1. build balance search filter
        Tuple<List<QFilter>, AccountTreeModel> qFiltersAndAccModel = parseBalanceFilters();
        watch.stop();

        AccountTreeModel accTreeModel = qFiltersAndAccModel.item2;
        // An empty account selection means no balance can match, so the query is skipped.
        if (accTreeModel.getFilterAccountIds().isEmpty()) {
            return GLUtil.getEmptyDS(this.getClass());
        }

        Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);

        // 1.6 prepare assist fields and properties mapping.
        List<String> orderAssistProps = assistFilterEntries.stream().map(AssistFilterEntry::getProperty).collect(Collectors.toList());

        List<Tuple<String, String>> assistFieldAndProps = new LinkedList<>();
        // Aliases follow the filter order: with properties [p0, p1, p2] the pairs are (assval,
        // p0), (assval1, p1), (assval2, p2).
        for (int i = 0; i < orderAssistProps.size(); i++){
            String assistProp = orderAssistProps.get(i);
            String flexFieldName = ASSIST_FIELD_PREFIX + (i == 0 ? "" : i );
            assistFieldAndProps.add(Tuple.create(flexFieldName, assistProp));
            if(!this.flexFieldNames.contains(flexFieldName)){
                this.flexFieldNames.add(flexFieldName);
            }
        }

        boolean isShowOrigin = qParam.isQueryCurrency();
        boolean isZeroAmtNoDisplay = qParam.isNoZeroAmount();
        LOG.info("query params as: isShowOrigin : {}, isZeroAmtNoDisplay: {}, ! isSynCurrency - {}", isShowOrigin, isZeroAmtNoDisplay, !qParam.isSynCurrency());

        // 2. init processor
        AssistBalanceProcessor processor = new AssistBalanceProcessor(maxRowLimit, qParam, isShowByDC, isShowOrigin, assistFieldAndProps, accTreeModel);
        processor.setExportAll(exportAll);
        processor.setFinalDataSetBatch(finalDataSetBatch);

        // Maps each org id to the account master ids allowed for it, taking the org from position
        // 3 and the master id from position 1 of each account tree row. processBalance drops any
        // balance row outside this map.
        Map<Long, Set<Long>> availableOrgAccMidsMap = new HashMap<>(8);
        for (Object[] orgAccMid : accTreeModel.getAccountTreeData()) {
            long orgId = (Long) orgAccMid[3];
            long accMid = (Long) orgAccMid[1];
            availableOrgAccMidsMap.putIfAbsent(orgId, new HashSet<>(8));
            availableOrgAccMidsMap.get(orgId).add(accMid);
        }

        // 3. query balance dataset
        watch.start("getBalanceDataset, include sort on dataset");

        // Balance-only pass: the log and, when enabled, the PL voucher datasets are kept on the
        // instance for batchCalExportBalance, and the balance dataset is returned unprocessed.
        if(queryBalanceOnly){
            DataSet balanceDs = getBalanceDataset(qFiltersAndAccModel.item1, isShowOrigin, isZeroAmtNoDisplay);
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("balancedataset_result", balanceDs);
            }
            exportBalanceLogDs = getBalanceLogDataset(isZeroAmtNoDisplay);
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("balancelogdataset_result", exportBalanceLogDs);
            }
            if(qParam.isSubstractPL()){
                exportPlVoucherDs = getPLVoucherDataset(accTreeModel);
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("PLVoucherDataset_result", exportPlVoucherDs);
                }
            }
            return balanceDs;
        }


        Iterator<Row> rowIterator;
        RowMeta balRowMeta;
        // In export mode the supplied batch rows are iterated with the meta saved during the
        // balance-only pass; otherwise the balance dataset itself serves as the iterator.
        if(exportAll){
            rowIterator = balanceList.iterator();
            balRowMeta = balanceRowMeta;
        }else{
            DataSet dataSet = getBalanceDataset(qFiltersAndAccModel.item1, isShowOrigin, isZeroAmtNoDisplay);
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("balancedataset_result", dataSet);
            }
            balRowMeta = dataSet.getRowMeta();
            rowIterator = dataSet;
        }
        processBalance(qParam, watch, processor, availableOrgAccMidsMap, rowIterator, balRowMeta);

        // 5. Trigger to compute aggregate cache.
        watch.start("compute aggregate cache");
        // Must run after every balance row is processed and before the log rows, which are applied
        // against this aggregate state.
        processor.computeAggregateCache();
        watch.stop();

        DataSet balanceLogDs;
        watch.start("getBalanceLogDataset");
        if(exportAll){
            // Each batch works on a copy so the captured log dataset can be iterated again by the
            // next batch.
            balanceLogDs = exportBalanceLogDs.copy();
        }else{
            balanceLogDs = getBalanceLogDataset(isZeroAmtNoDisplay);
        }
        watch.stop();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("balancelogdataset_result", balanceLogDs);
        }
        // Field positions are taken once from the log meta and shared by every RawBalanceRow, so
        // columns are located by name rather than by select order.
        List<String> balanceLogFieldIndexes = DataSetHelper.getIndexFieldName(balanceLogDs.getRowMeta());
        List<Tuple<String, Integer>> logAssistFields = getAssistFieldIndex(balanceLogFieldIndexes);
        List<Tuple<String, Integer>> logComAssistFields = getComAssistFieldIndex(balanceLogFieldIndexes);
        watch.start("loop balance log dataset");
        int i = 0;
        Long sTick = System.currentTimeMillis();
        while (balanceLogDs.hasNext()) {
            i++;
            RawBalanceRow rawBalanceLogRow = new RawBalanceRow(balanceLogDs.next(), balanceLogFieldIndexes, logAssistFields, logComAssistFields);
            processor.processBalanceLog(rawBalanceLogRow, isShowOrigin);
        }
        LOG.info("database records statistic: balance log count: {}, cost: {}", i, System.currentTimeMillis() - sTick);
        watch.stop();

        // pl voucher trials
        if (qParam.isSubstractPL()) {

            DataSet plVoucherSet;
            if(exportAll){
                // As with the log, export batches reuse a copy of the voucher dataset captured in
                // the balance-only pass.
                plVoucherSet = exportPlVoucherDs.copy();
            }else{
                // 4.5 build PL voucher dataset
                watch.start("getPLVoucherDataset");
                plVoucherSet = getPLVoucherDataset(accTreeModel);
                watch.stop();
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("PLVoucherDataset_result", plVoucherSet);
                }
            }

            List<String> plVoucherFieldIndexes = DataSetHelper.getIndexFieldName(plVoucherSet.getRowMeta());
            List<Tuple<String, Integer>> plVoucherAssistFields = getAssistFieldIndex(plVoucherFieldIndexes);
            List<Tuple<String, Integer>> plVoucherComAssistFields = getComAssistFieldIndex(plVoucherFieldIndexes);

            watch.start("loop PLVoucher dataset");
            i = 0;
            sTick = System.currentTimeMillis();
            while (plVoucherSet.hasNext()) {
                RawPLVoucherRow rawPLVoucherRow = new RawPLVoucherRow(plVoucherSet.next(), plVoucherFieldIndexes, plVoucherAssistFields, plVoucherComAssistFields);
                ++i;
                processor.subtractPLVoucher(rawPLVoucherRow);
            }
            LOG.info("database records statistic: PL voucher count: {}, cost: {}", i, System.currentTimeMillis() - sTick);
            watch.stop();
        }
        // 6. Trigger to accumulate the subtotal and total instances.
        watch.start("sort and compute");
        // Returns the subtotals to show and the totals; isZeroAmtNoDisplay is passed so the
        // processor can leave out all-zero rows.
        Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> subtotalResult = processor.computeSubTotalAndTotal(isZeroAmtNoDisplay);

        List<AssistBalanceSubtotal> showSubtotals = subtotalResult.item1;
        List<AssistBalanceSubtotal> totals = subtotalResult.item2;

        // keep only the subtotals of leaf accounts
        if (qParam.isShowLeafAccount() ) {
            AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
            showSubtotals = showSubtotals.stream().filter(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf()).collect(Collectors.toList());
        }

        // When no subtotal remains, the totals are cleared too, so the report does not show a
        // total row with nothing above it.
        if(showSubtotals.isEmpty()){
            totals.clear();
        }

        watch.stop();

        // 7. Sort the result list.
        watch.start("sort with assist code");
        // A subtotal is added before the check, so the list runs one past the point where the
        // estimate first exceeds the cap. With a cap of 100 and each subtotal estimating 40 rows,
        // subtotals 1 to 3 raise the estimate to 120, and subtotal 4 is added before the loop
        // breaks.
        int estimateRows = 0;
        List<AssistBalanceSubtotal> limitShowSubtotals = new ArrayList<>(realMaxRowLimit);
        for (AssistBalanceSubtotal subtotal : showSubtotals) {
            limitShowSubtotals.add(subtotal);
            if (estimateRows > maxRowLimit) {
                break;
            }
            estimateRows += subtotal.estimateTargetRowCount();
        }
        LOG.info("limitShowSubtotals size: {} / total: {}, estimate rows:{}, maxRowLimit: {}", limitShowSubtotals.size(), showSubtotals.size(), estimateRows, maxRowLimit);
        // Assist numbers are only fetched for the capped list, because the sorter orders subtotals
        // by assist number.
        List<Map<Long, String>> entityNumbers = getAssistNumbers(assistFilterEntries, limitShowSubtotals);

        BalanceSubtotalSorter sorter = new BalanceSubtotalSorter(entityNumbers);

        List<AssistBalanceSubtotal> sortedSubtotals;
        // Export batches fold their first total into totalSubtotal and pass an empty totals list
        // on, so no batch emits its own total row; the merged total goes back through the context.
        // Export sorts with executeForAssist, the screen view with executeForFlat.
        if (exportAll) {
            if(CollectionUtils.isNotEmpty(totals)){
                if(Objects.nonNull(totalSubtotal)){
                    totalSubtotal.getAmount().merge(totals.get(0).getAmount(), true);
                }else{
                    totalSubtotal = totals.get(0);
                }
                totals = new ArrayList<>(1);
            }
            sortedSubtotals = sorter.executeForAssist(limitShowSubtotals, !qParam.isSynCurrency());
        } else {
            sortedSubtotals = sorter.executeForFlat(limitShowSubtotals, !qParam.isSynCurrency());
        }
        watch.stop();

        watch.start("show by assist tree");
        // Applies the optional tree style and lays out the totals, using the sorter for any
        // ordering it needs.
        List<AssistBalanceSubtotal> finalSubtotals = processor.calculateByAssist(sortedSubtotals, totals, treeStyle, sorter);
        LOG.info("finalSubtotals.size(): " + finalSubtotals.size());
        watch.stop();

        watch.start("build output dataset");
        int assistSize = orderAssistProps.size();
        // Column meta is sized by the number of assist columns and comassist columns; the row cap
        // and a predicate that is true for non-Total subtotals are passed to the builder.
        DataSet result = DataSetHelper.buildDataSet(finalSubtotals, new AssistBalanceDSMeta(assistSize, qParam, COMASSIST_BAL_LIST.size()).build(), maxRowLimit, x -> SubtotalType.Total != x.getType());
        watch.stop();

        LOG.info("AssistKey constructor instance times: " + AssistSubtotalKey.INIT_COUNT);
        LOG.info("AssistBalanceKey constructor instance times: " + AssistBalanceKey.INIT_COUNT);
        LOG.info("TreeGroupKey constructor instance times: " + TreeGroupKey.INIT_COUNT);
        LOG.info("BalanceAggregateKey constructor instance times: " + BalanceAggregateKey.INIT_COUNT);
        LOG.info("AccIDSumUpTree constructor instance times: " + AccIDSumUpTree.INIT_COUNT);
        LOG.info("FastKey constructor instance times: " + FastKey.INIT_COUNT);
        LOG.info("BalanceUnitVO constructor instance times: " + BalanceUnitVO.INIT_COUNT);

        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class.getSimpleName() + "/assistbalance_result_dataset", result);
        }
        LOG.info(watch.show());
        return result;
    }

    /**
     * Wraps each row in a RawBalanceRow, preprocesses it for the period range, currency and
     * quantity options, and hands it to the processor unless its org and account master id fall
     * outside availableOrgAccMidsMap.
     */
    private void processBalance(MulOrgQPRpt qParam, PerformanceWatch watch, AssistBalanceProcessor processor,
                                Map<Long, Set<Long>> availableOrgAccMidsMap, Iterator<Row> rowIterator,
                                RowMeta balRowMeta) {
        Long cycleTick = 0l;
        int skippedSize = 0;
        Long sTick = 0l;
        int i = 0;
        boolean isShowOrigin = qParam.isQueryCurrency();
        List<String> balanceFieldIndexes = DataSetHelper.getIndexFieldName(balRowMeta);
        List<Tuple<String, Integer>> assistFields = getAssistFieldIndex(balanceFieldIndexes);
        List<Tuple<String, Integer>> comAssistFields = getComAssistFieldIndex(balanceFieldIndexes);
        while (rowIterator.hasNext()) {
            // On the first row, the caller's timing section is stopped and a new loop section is
            // started, so query time up to the first row is measured apart from the loop. With no
            // rows, the stop after the loop closes the caller's section instead.
            if (i++ == 0) {
                watch.stop();
                sTick = System.currentTimeMillis();
                cycleTick = sTick;
                watch.start("loop balance dataset");
            }
            Row row = rowIterator.next();

            // 6.1 Get raw balance view model.
            RawBalanceRow rawBalanceRow = new RawBalanceRow(row, balanceFieldIndexes, assistFields, comAssistFields);

            // 6.2 Execute pre-process with extended attributes.
            rawBalanceRow.preprocess(qParam.getStartPeriod(), qParam.getEndPeriod(), isShowOrigin, qParam.isShowQty());

            if (DebugTrace.enable()) {
                LOG.info("rawbalancerow: {}", rawBalanceRow);
            }
            // 6.3 Skip the rows which not in current selected filter range.
            Set<Long> availableMids = availableOrgAccMidsMap.get(rawBalanceRow.orgId);
            // A missing org entry and an account master id outside that org's set both count as
            // skipped.
            if (Objects.isNull(availableMids) || !availableMids.contains(rawBalanceRow.accMid)) {
                ++skippedSize;
                continue;
            }

            processor.processBalance(rawBalanceRow);
            // The counter i counts every row, skipped or not, so progress is logged once per
            // 100000 rows read.
            if (i % 100_000 == 0) {
                LOG.info("assist_balance_query balance one cycle (100000 rows) count: {}, cost: {}", i, System.currentTimeMillis() - cycleTick);
                cycleTick = System.currentTimeMillis();
            }
        }
        watch.stop();
        LOG.info("database records statistic: balance count {}, skipped rows: {}, cost: {}", i, skippedSize, System.currentTimeMillis() - sTick);
    }

    /**
     * @param assistFilterEntries
     * @param showSubtotals
     * @return List[Map[assistId, assistNumber]]
     */
    private static List<Map<Long, String>> getAssistNumbers(Collection<AssistFilterEntry> assistFilterEntries, List<AssistBalanceSubtotal> showSubtotals) {
        List<FlexProperty> orderAssistFlexProps = assistFilterEntries.stream().map(AssistFilterEntry::getFlexProperty).collect(Collectors.toList());
        List<Set<Long>> assistIds = new ArrayList<>(orderAssistFlexProps.size());
        // One id set is created per assist property, so position i of every key's assist values
        // feeds set i.
        orderAssistFlexProps.stream()
                .forEach(x -> assistIds.add(new HashSet(orderAssistFlexProps.size())));
        showSubtotals.stream()
                .forEach(x -> {
                    List<Object> assistValues = x.getSampleBalanceKey().getAssistValues();
                    for (int i = 0; i < assistValues.size(); i++) {
                        Set<Long> idSet = assistIds.get(i);
                        if(assistValues.get(i) instanceof Long){
                            idSet.add((Long) assistValues.get(i));
                        }
                    }
                });

        List<Map<Long, String>> assistNumbers = new ArrayList<>(2);
        for (int j = 0; j < assistIds.size(); j++) {
            if(AssistValueType.isManualTxt(orderAssistFlexProps.get(j).getValueType())){
                assistNumbers.add(Collections.EMPTY_MAP);
            }else{
                long tick = System.currentTimeMillis();
                // Queries id and number from the dimension's value source, limited to the ids
                // gathered for that dimension.
                DataSet idNumberDS = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + "/assistquerynumber",
                        orderAssistFlexProps.get(j).getValueSource(),
                        "id,number", new QFilter("id", "in", assistIds.get(j)).toArray(), null);
                LOG.info("query assist number by id cost: {}, total ids: {}", System.currentTimeMillis() - tick, assistIds.get(j).size());
                Map<Long, String> pkNumbers = new HashMap<>(16);
                while (idNumberDS.hasNext()) {
                    Row row = idNumberDS.next();
                    pkNumbers.put(row.getLong("id"), row.getString("number"));
                }
                assistNumbers.add(pkNumbers);
            }
        }
        return assistNumbers;
    }

    /**
     * Selects local amounts always, foreign amounts only when showing original currency, and
     * quantities only when showing quantity. It adds comassist columns, the key fields, count when
     * zero rows are hidden, measureunit with quantity, and currencyid unless currencies are
     * combined.
     */
    private DataSet getBalanceDataset(List<QFilter> balanceQfilters, boolean isShowOrigin, boolean isZeroAmtNoDisplay) {
        // A HashSet fixes no column order for the amounts; readers locate them by field name
        // through getIndexFieldName.
        Set<String> amountFields = new HashSet<>(8);
        if (isShowOrigin) {
            amountFields.add("beginfor");
            amountFields.add("debitfor");
            amountFields.add("creditfor");
            amountFields.add("yeardebitfor");
            amountFields.add("yearcreditfor");
            amountFields.add("endfor");
        }
        amountFields.add("beginlocal");
        amountFields.add("debitlocal");
        amountFields.add("creditlocal");
        amountFields.add("yeardebitlocal");
        amountFields.add("yearcreditlocal");
        amountFields.add("endlocal");
        if (qParam.isShowQty()) {
            amountFields.add("beginqty");
            amountFields.add("debitqty");
            amountFields.add("creditqty");
            amountFields.add("yeardebitqty");
            amountFields.add("yearcreditqty");
            amountFields.add("endqty");
        }

        List<String> allSelectFields = new ArrayList<>(8);
        allSelectFields.addAll(amountFields);
        allSelectFields.addAll(COMASSIST_BAL_LIST);
        allSelectFields.add("account,org orgid,period,endperiod");

        if (isZeroAmtNoDisplay ) {
            allSelectFields.add("count");
        }
        if (qParam.isShowQty()) {
            allSelectFields.add("measureunit");
        }
        if(!qParam.isSynCurrency()){
            allSelectFields.add("currency currencyid");
        }

        Triple<MainEntityType, List<QFilter>, List<String>> balanceOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_balance", false);

        MainEntityType mainEntityType = balanceOrmInfo.getLeft();
        String orderBy = "";
        // In balance-only mode the rows are ordered by each assist field descending, using the
        // part before the first space of each "field alias" entry.
        if (queryBalanceOnly) {
            List<String> flexFields = balanceOrmInfo.getRight();
            List<String> orderFields = new ArrayList<>(flexFields.size());
            for (int i = 0; i < flexFields.size(); i++) {
                String flexOrderField = flexFields.get(i).split(" ")[0];
                orderFields.add(flexOrderField + " desc");
            }
            orderBy = String.join(",", orderFields);
        }
        // The assist QFilters are appended to the caller's list in place, so that list grows with
        // every call.
        balanceQfilters.addAll(balanceOrmInfo.getMiddle());
        allSelectFields.addAll(balanceOrmInfo.getRight());
        if (DebugTrace.enable()) {
            balanceQfilters.stream().forEach(x -> LOG.info("BalancePureQueryService.queryBalanceByAssist, Qfilter: {}", x.toString()));
        }
        DataSet balanceDs = BalancePureQueryService.queryBalanceByAssist(mainEntityType, String.join(",", allSelectFields),
                balanceQfilters.toArray(new QFilter[0]), orderBy, -1, "gl_balance");
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/balance", balanceDs);
        }
        return balanceDs;
    }

    /**
     * Queries the balance log through the end period, with the same assist dynamic ORM and the
     * same optional columns as the balance query. This keeps the log rows readable by the same
     * RawBalanceRow field lookups.
     */
    public  DataSet getBalanceLogDataset(boolean isZeroAmtNoDisplay) {

        Triple<MainEntityType, List<QFilter>, List<String>> balanceLogOrmInfo =  FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_balance_log", false);

        MainEntityType balanceLogEntity = balanceLogOrmInfo.getLeft();
        List<QFilter> balanceLogFilters = BalancePureQueryService.buildBalanceLogQFilters(qParam.getEndPeriod());
        balanceLogFilters.addAll(balanceLogOrmInfo.getMiddle());

        List<String> selectLogFields = new ArrayList<>(8);
        selectLogFields.add("org orgid,account,period,creditqty,debitqty,debitlocal,creditlocal,debitfor,creditfor");
        if (!COMASSIST_BAL_LIST.isEmpty()) {
            selectLogFields.addAll(COMASSIST_BAL_LIST);
        }
        if (qParam.isShowQty()) {
            selectLogFields.add("measureunit");
        }
        if(!qParam.isSynCurrency()){
            selectLogFields.add("currency currencyid");
        }
        if (isZeroAmtNoDisplay) {
            selectLogFields.add("count");
        }

        selectLogFields.addAll(balanceLogOrmInfo.getRight());
        DataSet balanceLogDs = BalancePureQueryService.queryBalanceLog(balanceLogEntity, String.join(",",selectLogFields), balanceLogFilters.toArray(new QFilter[0]),"",-1);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/balanceLog", balanceLogDs);
        }
        return balanceLogDs;
    }

    /**
     * Amounts summed per group in the PL voucher pipeline. The vbegin fields hold the opening
     * balance before the start period, vcount the number of entries.
     */
    private static String [] PL_VOUCHER_AMOUNT_FIELDS = new String[]{
            "vdebitfor", "vdebitlocal",
            "vcreditfor", "vcreditlocal",
            "vdebitqty", "vcreditqty",
            "vcount",
            "vbeginfor", "vbeginlocal", "vbeginqty"
    };

    /**
     * Builds PL voucher amounts from the first period of the start period's year through the end
     * period. Voucher entries are unioned with initial balances, accounts are mapped to master
     * ids, and the result is grouped per period. It is then regrouped without period into in-range
     * amounts, year amounts for the end period's year, and opening amounts before the start
     * period.
     */
    public  DataSet getPLVoucherDataset(AccountTreeModel accTreeModel){

        long yearMinPeriodId = PeriodUtil.getCurYearMinPeriod(qParam.getStartPeriod()).getLong("id");
        Set<Long> accMasterIds = accTreeModel.getFilterAccountIds();
        // Restricts the voucher query to account ids that are valid for the selected master ids
        // and orgs across the year-to-end period range.
        Set<Long> availableAccIds = AccountVersionUtil.batchGetAvailableAccIds(accMasterIds, qParam.getFilteredChildOrg(), yearMinPeriodId, qParam.getEndPeriod(), true);
        if (DebugTrace.enable()) {
            LOG.info("PL voucher query avaliable AccIds: masterIds: {}, orgs: {}, startPeriod: {}, endPeriod:{}, result: {}", accMasterIds, qParam.getFilteredChildOrg(),
                    yearMinPeriodId,  qParam.getEndPeriod(), availableAccIds);
        }

        Long [] childOrgs = qParam.getFilteredChildOrg().toArray(new Long[0]);
        List<QFilter> plFilters = BalancePureQueryService.buildPLVoucherQfilters(
                childOrgs,
                qParam.getBookType(),
                yearMinPeriodId,
                qParam.getEndPeriod(),
                parseCurrencyIds(),
                parseMeasureUnits(),
                availableAccIds,
                qParam);


        Triple<MainEntityType, List<QFilter>, List<String>> voucherOrmInfo = FlexUtils.buildDynamicORMAssistOnVoucher(reportQueryParam, false);

        MainEntityType plVoucherEntity =  voucherOrmInfo.getLeft();

        plFilters.addAll(voucherOrmInfo.getMiddle());
        // Voucher groups use only the alias part of each assist entry, because the grouping runs
        // on the queried dataset, whose columns carry those aliases.
        List<String> plVoucherGroups = buildGroupList(voucherOrmInfo.getRight(), qParam.getComAssistList(), qParam.isShowQty(),false);
        List<String> voucherSelFields = new ArrayList<>(8);
        voucherSelFields.add(VOUCHER_SEL_FIELDS);
        voucherSelFields.addAll(voucherOrmInfo.getRight());
        voucherSelFields.addAll((COMASSIST_VOUCHER_LIST));

        DataSet plVoucherSet = BalancePureQueryService.queryVoucher(plVoucherEntity, String.join(",",voucherSelFields),
                plFilters.toArray(new QFilter[0]), null, -1);


        // group begin by misc
        List<String> selectedFields = new ArrayList<>(Arrays.asList(PL_VOUCHER_AMOUNT_FIELDS));
        selectedFields.addAll(plVoucherGroups);

        // select --> fillZero: init begin amount
        if (!selectedFields.contains("period")) {
            selectedFields.add("period");
        }
        selectedFields.add("quantity");
        selectedFields.remove("vdebitqty");
        selectedFields.remove("vcreditqty");
        selectedFields.remove("vcount");
        // Quantity goes to the side that carries a non-zero local amount. For example, quantity 5
        // with vdebitlocal 100 and vcreditlocal 0 gives vdebitqty 5 and vcreditqty 0.
        selectedFields.add("case when vdebitlocal!=0 then quantity else 0 end as vdebitqty");
        selectedFields.add("case when vcreditlocal!=0 then quantity else 0 end as vcreditqty");

        //Initialization of beginning balance
        plVoucherSet = plVoucherSet.addField("0", "vbeginfor")
                .addField("0", "vbeginlocal")
                .addField("0", "vbeginqty")
                .select(selectedFields.toArray(new String[0]))
                .removeFields("quantity");

        // Each voucher entry row counts as 1, so summing vcount gives the number of entries per
        // group.
        plVoucherSet = plVoucherSet.addField("1", "vcount");
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("plvoucherDebug", plVoucherSet);
        }

        List<QFilter> initBalanceFilters = BalancePureQueryService.buildInitBalanceQfilters(childOrgs, qParam.getBookType(), parseCurrencyIds(), parseMeasureUnits(), availableAccIds, qParam);
        Triple<MainEntityType, List<QFilter>, List<String>> initBalanceOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_initbalance", false);

        initBalanceFilters.addAll(initBalanceOrmInfo.getMiddle());
        List<String> initBalanceGroups = buildGroupList(initBalanceOrmInfo.getRight(), qParam.getComAssistList(), qParam.isShowQty(),false);
        // For the database select, the initial-balance query keeps the full "field alias" entries
        // and the balance-table comassist aliases, while grouping uses aliases only.
        List<String> initBalanceSelectors = buildGroupList(initBalanceOrmInfo.getRight(), COMASSIST_BAL_LIST, qParam.isShowQty(),true);
        DataSet initBalance = BalancePureQueryService.queryInitBalance(initBalanceOrmInfo.getLeft(), Arrays.asList(childOrgs), qParam.getBookType(), yearMinPeriodId, qParam.getEndPeriod(), initBalanceFilters, initBalanceGroups, initBalanceSelectors);

        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("initBalancelog", initBalance);
        }
        // The initial balance gets its opening columns from debit minus credit, for foreign, local
        // and quantity.
        initBalance = initBalance.addBalanceField("vdebitfor-vcreditfor", "vbeginfor")
                .addBalanceField("vdebitlocal-vcreditlocal", "vbeginlocal")
                .addBalanceField("vdebitqty-vcreditqty", "vbeginqty");
        // The initial balance is reselected to the voucher column order before the union, so the
        // columns line up by position.
        if (!initBalance.isEmpty()) {
            List<String> voucherList = DataSetHelper.getDataSetCols(plVoucherSet);
            initBalance = initBalance.select(voucherList.toArray(new String[0]));
            plVoucherSet = plVoucherSet.union(initBalance);
        }
        // Account ids are swapped for master ids before grouping, so entries under different
        // account versions of one master merge.
        plVoucherSet = actIdToMasterId(plVoucherSet);
        if (!plVoucherGroups.contains("period")) {
            plVoucherGroups.add("period");
        }
        // The first grouping includes period, so each amount is summed once per period before the
        // year and range split.
        GroupbyDataSet gVoucherSet = plVoucherSet.groupBy(plVoucherGroups.toArray(new String[0]));
        for (String amount : PL_VOUCHER_AMOUNT_FIELDS) {
            gVoucherSet = gVoucherSet.sum(amount);
        }
        plVoucherSet = gVoucherSet.finish();
        plVoucherSet = plVoucherSet.orderBy(plVoucherGroups.toArray(new String[0]));
        // rename raw amount fields to year-raw-field, eg: yearvcreditfor
        String[] vamountList = PL_VOUCHER_AMOUNT_FIELDS;
        List<String> yearInitList = new ArrayList<>(vamountList.length);
        for (String field : vamountList) {
            yearInitList.add(field + " year" + field);
        }
        yearInitList.addAll(plVoucherGroups);
        yearInitList.addAll(Arrays.asList(vamountList));
        plVoucherSet = plVoucherSet.select(yearInitList.toArray(new String[0]));
        List<String> refinedGroupFields = plVoucherGroups.stream().filter(x -> !x.equals("period") && !x.equals("periodyear")).collect(Collectors.toList());
        // The regrouping drops period and periodyear, leaving one row per account, org, currency
        // and assist combination.
        GroupbyDataSet byVoucherSet = plVoucherSet.groupBy(refinedGroupFields.toArray(new String[0]));

        long beginPeriodId = qParam.getStartPeriod();
        int endPeriodYear = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter("id", "=", qParam.getEndPeriod()).toArray()).getInt("periodyear");
        for (String gfield : vamountList) {
            if (gfield.startsWith("vbegin")) {
                String suffix = gfield.replace("vbegin", "");
                // For vbeginlocal the suffix is "local", giving the sum of vdebitlocal minus
                // vcreditlocal over period ids below the start period id. Any other amount is
                // summed only from the start period id on, and its year copy only within the end
                // period's year.
                byVoucherSet.sum("case when period< " + beginPeriodId + " then vdebit" + suffix + "-vcredit" + suffix + " else 0 end", gfield);
            } else {
                byVoucherSet.sum("case when period>=" + beginPeriodId + " then " + gfield + " else 0 end", gfield);
                byVoucherSet.sum("case when periodyear=" + endPeriodYear + " then year" + gfield + " else 0 end", "year" + gfield);
            }
        }
        plVoucherSet = byVoucherSet.finish();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/plVoucherSet", plVoucherSet);
        }
        return plVoucherSet;
    }

    /**
     * Replaces the account column with the account's master id. The join is inner, so rows whose
     * account id is not found in bd_accountview are dropped.
     */
    private static DataSet actIdToMasterId(DataSet voucherSet) {
        List<String> voucherList = DataSetHelper.getDataSetCols(voucherSet);

        if (voucherList.contains("account")) {
            Set<Long> acctIds = new HashSet<>(100);
            // Ids are collected from a copy so the dataset being joined is not consumed.
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);
            }
            DataSet acctSet = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + ".account",
                    "bd_accountview", "id, masterid account", new QFilter("id", "in", acctIds).toArray(), null);
            voucherList.remove("account");
            voucherSet = voucherSet.join(acctSet, JoinType.INNER)
                                    .on("account", "id")
                                    .select(voucherList.toArray(new String[0]), new String[] {"account"}).finish();
        }
        return voucherSet;
    }

    /**
     *
     * @param assistFieldAndAlias : formed as flexfield as alias or just field as alias
     * @param comAssistListAlias
     * @param isShowQty
     * @param isForQueryDB
     * @return
     */
    private static List<String> buildGroupList(List<String> assistFieldAndAlias, List<String> comAssistListAlias, boolean isShowQty, boolean isForQueryDB) {
        List<String> groupList = new ArrayList<>(8);
        groupList.add("org");
        groupList.add("booktype");
        groupList.add("account");
        groupList.add("currency");
        if(isForQueryDB){
            groupList.addAll(assistFieldAndAlias);
        }else{
            groupList.addAll(assistFieldAndAlias.stream().map(x -> x.split(" ")[1]).collect(Collectors.toList()));
        }
        groupList.addAll(comAssistListAlias);
        if (isShowQty) {
            groupList.add("measureunit");
        }
        groupList.add("periodyear");
        return groupList;
    }

    /**
     * Takes account ids from the parameters when a list is present, or else derives them from the
     * accounts that carry the filtered assist properties. It then builds the balance QFilters
     * together with the account tree model.
     */
    private Tuple<List<QFilter>, AccountTreeModel> parseBalanceFilters() {
        Set<Long> accIds;
        if(qParam.getAccountList() != null){
            accIds = new HashSet<>(qParam.getAccountList());
        }else{
            Set<String> assistProps = FlexUtils.buildAssistFilterInfo(reportQueryParam).stream()
                    .map(AssistFilterEntry::getProperty)
                    .collect(Collectors.toSet());
            accIds = getAccIdsFilterByAssist(assistProps, qParam);
        }
        Set<Long> measureunitList = parseMeasureUnits();
        Set<Long> currencyIds = parseCurrencyIds();
        Set<Long> childOrg = qParam.getFilteredChildOrg();
        // Falls back to the selected orgs by adding them to the child org set returned by the
        // parameters, in place.
        if (childOrg.isEmpty()) {
            LOG.info("failed to get child orgs, fall back to use the selected org: {}", qParam.getOrgs());
            childOrg.addAll(qParam.getOrgs());
        }
        return BalancePureQueryService.buildBalanceQFilters(childOrg.toArray(new Long[0]), qParam.getBookType(), qParam.getAccountTable(), qParam.getStartPeriod(), qParam.getEndPeriod(), false, currencyIds, measureunitList, accIds, qParam.isShowLeafAccount(), qParam);
    }

    /**
     * Returns the ids of the selected measure units, or an empty set when the filter item or its
     * value is missing.
     */
    private Set<Long> parseMeasureUnits() {
        Set<Long> measureunitList = new HashSet<>(8);
        FilterItemInfo unitInfo = reportQueryParam.getFilter().getFilterItem("measureunits");
        if (unitInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) unitInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    measureunitList.add(dyn.getLong("id"));
                }
            }
        }
        return measureunitList;
    }

    /**
     * Holds the chosen currency only when currencies are neither combined nor all selected;
     * otherwise the set stays empty.
     */
    private Set<Long> parseCurrencyIds() {
        Set<Long> currencyIds = new HashSet<Long>(1);
        if(!qParam.isSynCurrency() && !qParam.isAllCurrency()){
            currencyIds.add(qParam.getCurrency());
        }
        return currencyIds;
    }

    /**
     * Keeps account ids whose validity range covers the end date of the end period, within the
     * parent org's base data scope, among accounts that carry the given assist properties. It
     * writes both the ids and their master ids back to qParam, so later parameter reads see this
     * account list.
     */
    private Set<Long> getAccIdsFilterByAssist(Set<String> assistProps, MulOrgQPRpt qParam) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", qParam.getEndPeriod()).toArray());
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        atFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qParam.getPorg()));
        Set<Long> ids = ReportUtils.getAccIdsByFlexFields(qParam.getAccountTable(), assistProps);
        QFilter fid = new QFilter("id", "in", ids);
        Set<Long> accIdSet = new HashSet<>(ids.size());
        Set<Long> masterIdSet = new HashSet<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("getAccIds", "bd_accountview", "id,masterid", new QFilter[]{atFilter, fid}, null);) {
            for (Row row : ds) {
                accIdSet.add(row.getLong("id"));
                masterIdSet.add(row.getLong("masterid"));
            }
        }
        qParam.setMasterIdSet(masterIdSet);
        qParam.setAccountList(new ArrayList<>(accIdSet));
        return accIdSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<kd.fi.gl.common.Tuple<String, String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);
        String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");
        List<AbstractReportColumn> allColumns = new AssistBalHelper(qParam).getReportColumn(columns, assTypenameList, treeAssistAlias);
        return allColumns;
    }


    /**
     * Pairs each assist column name with its position. For example, fields [account, assval,
     * assval1] give (assval, 1) and (assval1, 2).
     */
    private static List<Tuple<String, Integer>> getAssistFieldIndex(List<String> balanceFieldIndexes) {
        List<Tuple<String, Integer>> assistFields = new ArrayList<>(2);
        for(int index = 0; index < balanceFieldIndexes.size(); index++){
            if(balanceFieldIndexes.get(index).startsWith(ASSIST_FIELD_PREFIX)){
                assistFields.add(Tuple.create(balanceFieldIndexes.get(index), index));
            }
        }
        return assistFields;
    }

    /**
     * Same as getAssistFieldIndex, but for columns whose names begin with comassist.
     */
    private static List<Tuple<String, Integer>> getComAssistFieldIndex(List<String> balanceFieldIndexes) {
        List<Tuple<String, Integer>> assistFields = new ArrayList<>(2);
        for(int index = 0; index < balanceFieldIndexes.size(); index++){
            if(balanceFieldIndexes.get(index).startsWith("comassist")){
                assistFields.add(Tuple.create(balanceFieldIndexes.get(index), index));
            }
        }
        return assistFields;
    }

}
