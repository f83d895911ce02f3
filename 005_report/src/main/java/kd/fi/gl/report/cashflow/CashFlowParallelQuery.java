/*
 * Builds the cash flow report DataSet. The constructor loads cash flow items and accounts into
 * trees indexed by id and by master id. execute then runs cash flow, account balance and, unless
 * the query is by period, voucher queries as parallel background tasks. Each task sends its rows
 * through a row function into one shared CashFlowCollector, and the collector's finish result is
 * returned once a latch shows every task has ended. When internal transactions of the
 * consolidation scope are to be hidden or shown alone, each source is first joined against assist
 * group ids derived from internal customers, suppliers, business partners and the filtered orgs.
 */
package kd.fi.gl.report.cashflow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Triple;

public class CashFlowParallelQuery {

    private static final Log logger = LogFactory.getLog(CashFlowParallelQuery.class);
    /**
     * One more than the processor count; passed to splitQFilter as the split count, and each
     * returned filter array becomes one background task.
     */
    private static final int PARALLELISM = Runtime.getRuntime().availableProcessors() + 1;

    private CashFlowQueryParam queryParam;

    /**
     * Cash flow item nodes keyed by master id, filled by putIt and handed to the collector through
     * CollectorParam.
     */
    private Map<Object, TreeNode> cfMasterIdMap;
    /**
     * Cash flow item nodes keyed by item id; voucher and cash flow row functions resolve item ids
     * through it.
     */
    private Map<Object, TreeNode> cfItemIdMap;
    /**
     * Account nodes keyed by master id; only the balance row function receives it.
     */
    private Map<Object, TreeNode> accMasterIdMap;
    /**
     * Account nodes keyed by account id, carrying the cash, bank and cash-equivalent flags that
     * the collector and voucher tasks read.
     */
    private Map<Object, TreeNode> accIdMap;
    /**
     * Column layout of collected cash flow rows; every DataSchema built by getDataSchema resolves
     * its column names against it.
     */
    private RowMeta outPutRowMeta;
    /**
     * Column layout of balance-derived account rows; getAccSumSchema refers to its columns by
     * position, not by name.
     */
    private RowMeta outPutAccountRowMeta;
    /**
     * When true, execute builds no voucher filters, so no voucher tasks run.
     */
    private boolean queryByPeriod;
    //合并范围内部交易的辅助核算组合id（用来和科目余额表/辅助余额表/凭证数据过滤）
    private Set<Long> intAssgrpIds = null;
    /**
     * Checked before isOnlyShowInsideCf in every task, so if both flags are set the rows are
     * excluded rather than kept.
     */
    private boolean isUnShowInsideCf;
    private boolean isOnlyShowInsideCf;

    /**
     * Runs all source queries in parallel, waits for them, then returns the collector's merged
     * result or throws the first recorded task error.
     */
    public DataSet execute() {
        List<QFilter> filters = getCFFilter();
        // The number of arrays returned here sets how many cash flow tasks are submitted below.
        List<QFilter[]> cfFilters = QueryParamRpt.splitQFilter(filters.toArray(new QFilter[0]), "org", PARALLELISM);
        List<QFilter[]> voucherFilters = new ArrayList<>();
        // Voucher rows are queried only when the report is not by period; otherwise the empty list
        // adds nothing to the latch count.
        if (!queryByPeriod) {
            voucherFilters = QueryParamRpt.splitQFilter(getVoucherFilter(), "org", PARALLELISM);
        }
        List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(getBalanceFilter(), "org", PARALLELISM);

        // Must be filled before submission because every task joins against this set; an empty set
        // makes the exclude mode keep all rows and the only-inside mode keep none.
        if (isUnShowInsideCf || isOnlyShowInsideCf) {
            intAssgrpIds = getIntBaseAssgrp(queryParam.getFilteredChildOrg());
        }

        // One collector is shared by all tasks, so every putData call below feeds the same result
        // and error map.
        CollectorParam param = new CollectorParam(outPutRowMeta, accIdMap, cfMasterIdMap, getSumSchema(), queryParam);
        CashFlowCollector collector = new CashFlowCollector(param, outPutAccountRowMeta, getAccSumSchema(),
            queryParam.getComAssistValsList().stream().map(comassist -> comassist.t1).collect(Collectors.toSet()));
        // The count equals the total number of tasks, so await returns only after each one has
        // counted down; with no filter arrays at all it would not block.
        CountDownLatch cdl = new CountDownLatch(cfFilters.size() + balanceFilters.size() + voucherFilters.size());

        for (QFilter[] voucherFilter : voucherFilters) {
            GLThreadService.submit(CashFlowParallelQuery.class.getName(), () -> {
                try {
                    logger.info("getVoucher--begin");
                    // try-with-resources closes the source set once putData has consumed it.
                    try (DataSet vouSet = getVoucherSet(voucherFilter)) {
                        logger.info("getVoucher--put");
                        // Each voucher task sets the same account map on the shared collector
                        // before putting data.
                        collector.setAccIdMap(accIdMap);
                        if (isUnShowInsideCf || isOnlyShowInsideCf) {
                            //按合并范围内部交易过滤
                            List<String> cols = GLUtil.getDataSetCols(vouSet);
                            // Each task builds its own single-column set of the internal assist
                            // group ids to join against.
                            DataSet hgDs =
                                createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // A left join followed by "hg is null" keeps only unmatched rows;
                                // for ids {5}, a voucher row with maincfassgrp 5 is dropped and
                                // one with 7 kept; the final select removes the hg column.
                                cfSetJoinHg =
                                    vouSet.join(hgDs, JoinType.LEFT).on("maincfassgrp", "hg").select(cols.toArray(new String[0]), new String[] {"hg"}).finish().filter("hg is null")
                                        .select(cols.toArray(new String[0]));
                            } else {
                                // An inner join keeps only voucher rows whose maincfassgrp is in
                                // the internal set, selecting just the original columns.
                                cfSetJoinHg = vouSet.join(hgDs, JoinType.INNER).on("maincfassgrp", "hg").select(cols.toArray(new String[0])).finish();
                            }
                            collector
                                .putData(cfSetJoinHg, new CashFlowVouFunction(cfSetJoinHg.getRowMeta(), param, cfItemIdMap, queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        } else {
                            collector.putData(vouSet, new CashFlowVouFunction(vouSet.getRowMeta(), param, cfItemIdMap, queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        }
                    }
                    logger.info("getVoucher--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_voucherError：" + e.getMessage(), e);
                    // The failure is recorded under the thread name before rethrowing, and the
                    // finally block still counts down, so await cannot hang on a failed task.
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            });
        }
        for (QFilter[] cfFilter : cfFilters) {
            GLThreadService.submit(CashFlowParallelQuery.class.getName(), () -> {
                try {
                    logger.info("getCF--begin");
                    try (DataSet cfSet = getCFSet(cfFilter)) {
                        logger.info("getCF--put");
                        if (isUnShowInsideCf || isOnlyShowInsideCf) {
                            //按合并范围内部交易过滤
                            List<String> cols = GLUtil.getDataSetCols(cfSet);
                            // assgrp is selected for the join even when assist is not shown; it is
                            // removed from the output then, because outPutRowMeta has assgrp only
                            // when assist is shown.
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist())
                                colsRemoveAss.remove("assgrp");
                            DataSet hgDs =
                                createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // 过滤掉合并范围内部交易的数据
                                cfSetJoinHg =
                                    cfSet.join(hgDs, JoinType.LEFT).on("assgrp", "hg").select(cols.toArray(new String[0]), new String[] {"hg"}).finish().filter("hg is null")
                                        .select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                // 只保留合并范围内部交易的数据
                                cfSetJoinHg = cfSet.join(hgDs, JoinType.INNER).on("assgrp", "hg").select(colsRemoveAss.toArray(new String[0])).finish();
                            }
                            // Cash flow rows are mapped to output rows through the item id map.
                            collector.putData(cfSetJoinHg, new CashFlowItemFunction(cfSetJoinHg.getRowMeta(), param, cfItemIdMap));
                        } else {
                            collector.putData(cfSet, new CashFlowItemFunction(cfSet.getRowMeta(), param, cfItemIdMap));
                        }
                    }
                    logger.info("getCF--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_cashflowError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            });
        }
        for (QFilter[] balFilter : balanceFilters) {
            GLThreadService.submit(CashFlowParallelQuery.class.getName(), () -> {
                try {
                    logger.info("getbalance--begin");
                    try (DataSet balSet = getAccBalance(balFilter)) {
                        logger.info("getbalance--putData");
                        if (isUnShowInsideCf || isOnlyShowInsideCf) {
                            //按合并范围内部交易过滤
                            List<String> cols = GLUtil.getDataSetCols(balSet);
                            // Same column handling as the cash flow task: assgrp is joined on but
                            // dropped from output unless assist is shown.
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist())
                                colsRemoveAss.remove("assgrp");
                            DataSet hgDs =
                                createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet balSetJoinHg;
                            if (isUnShowInsideCf) {
                                balSetJoinHg =
                                    balSet.join(hgDs, JoinType.LEFT).on("assgrp", "hg").select(cols.toArray(new String[0]), new String[] {"hg"}).finish().filter("hg is null")
                                        .select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                balSetJoinHg = balSet.join(hgDs, JoinType.INNER).on("assgrp", "hg").select(colsRemoveAss.toArray(new String[0])).finish();
                            }
                            // Balance rows are resolved through the account master id map and
                            // written in the account row layout.
                            collector.putData(balSetJoinHg,
                                new CashFlowBalanceFunction(balSetJoinHg.getRowMeta(), param, accMasterIdMap, outPutAccountRowMeta));
                        } else {
                            collector.putData(balSet, new CashFlowBalanceFunction(balSet.getRowMeta(), param, accMasterIdMap, outPutAccountRowMeta));
                        }
                    }
                    logger.info("getbalance--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_balanceError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            });
        }
        try {
            // Interruption restores the thread's flag and surfaces as a BOSException.
            cdl.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BOSException(e);
        }
        if (collector.getErrorMap().size() > 0) {
            Map<String, String> errorMap = collector.getErrorMap();
            // The lambda throws on the first value it meets, so only one task's error message
            // reaches the caller.
            errorMap.values().forEach(value -> {
                throw new KDBizException(String.format(ResManager.loadKDString("现金流量表计算出错：%s", "CashFlowParallelQuery_0", "fi-gl-report", new Object[0]), value));
            });
        }
        // Reached only after every task ended without a recorded error; finish builds the result
        // from all collected data.
        return collector.finish();
    }

    /**
     * Chooses the opening-balance or period filters by the query mode and appends the
     * common-assist filters; the returned ArrayList can be modified.
     */
    private List<QFilter> getCFFilter() {
        List<QFilter> list;
        if (queryParam.isQueryFromInit()) {
            list = getInitCashFlowFilter();
        } else {
            list = getCashFlowFilter();
        }
        list.addAll(getComassistFilter());
        return list;
    }

    /**
     * queryParam is assigned first because the loaders and row metas read it; the item and account
     * maps are loaded here once and then only read by the tasks.
     */
    public CashFlowParallelQuery(CashFlowQueryParam param) {
        queryParam = param;
        setCfitemParam();
        setAccountParam();
        outPutRowMeta = getOutPutRowMeta();
        outPutAccountRowMeta = getOutPutAccountRowMeta();
        queryByPeriod = queryParam.isQueryByPeriod();
        isUnShowInsideCf = queryParam.isUnShowInsideCf();
        isOnlyShowInsideCf = queryParam.isOnlyShowInsideCf();
    }

    /////////////////////////////////加载科目表/////////////////////////////////////////////////////////////
    private void setAccountParam() {
        DataSet accDS = getAccountSet();
        setAccountMap(accDS);
    }

    /**
     * Loads accounts of the queried account table; iscashequivalent is aliased to iscasheq, the
     * key setAccountMap reads.
     */
    private DataSet getAccountSet() {
        QFilter filter = new QFilter("accounttable", "=", queryParam.getAccountTable());
        String sel = "id,masterid,parent,iscash,isbank,iscashequivalent iscasheq,dc,pltype";
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview", sel, filter.toArray(), null);
    }

    /**
     * Builds one node per account first; parent links are set afterward in putIt, which needs
     * every node present to resolve parent ids.
     */
    private void setAccountMap(DataSet accDS) {
        accIdMap = new HashMap<>();
        accMasterIdMap = new HashMap<>();
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode node = new TreeNode(id);
            node.setMasterId(row.getLong("masterid"));
            node.setParentId(row.getLong("parent"));
            node.setPropValue("iscash", row.getBoolean("iscash"));
            node.setPropValue("isbank", row.getBoolean("isbank"));
            node.setPropValue("iscasheq", row.getBoolean("iscasheq"));
            node.setPropValue("dc", row.getString("dc"));
            node.setPropValue("pltype", row.getInteger("pltype"));
            accIdMap.put(id, node);
        }
        putIt(accIdMap, accMasterIdMap);
    }

    //////////////////////////////////加载现金流量科目////////////////////////////////////////////////////////////////////////////////////
    private void setCfitemParam() {
        String sel = getCFItemSel();
        // No filter is passed, so every cash flow item is loaded.
        DataSet cfItemSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_cashflowitem", sel, null, null);
        setCashFlowItemMap(cfItemSet);
    }

    private void setCashFlowItemMap(DataSet accDS) {
        cfItemIdMap = new HashMap<>();
        cfMasterIdMap = new HashMap<>();
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode node = new TreeNode(id);
            node.setMasterId(row.getLong("masterid"));
            node.setParentId(row.getLong("parent"));
            node.setPropValue("number", row.getString("number"));
            node.setPropValue("level", row.getInteger("level"));
            node.setPropValue("isleaf", row.getBoolean("isleaf"));
            node.setPropValue("direction", row.getString("direction"));
            node.setPropValue("type", row.getString("type"));
            node.setPropValue("isprefit", row.getBoolean("isprefit"));
            cfItemIdMap.put(id, node);
        }
        putIt(cfItemIdMap, cfMasterIdMap);
    }

    /**
     * Sets each node's parent from the same map, null when the parent id is not a key, and fills
     * the master id map.
     */
    private void putIt(Map<Object, TreeNode> cfItemIdMap, Map<Object, TreeNode> cfMasterIdMap) {
        for (TreeNode node : cfItemIdMap.values()) {
            TreeNode parentNode = cfItemIdMap.get(node.getParentId());
            node.setParent(parentNode);
            // An existing entry for a master id is replaced only when the current node's getId()
            // and getMasterId() compare equal under !=; otherwise the first node stored stays.
            cfMasterIdMap.compute(node.getMasterId(), (k, v) -> {
                if (v != null && node.getId() != node.getMasterId()) {
                    return v;
                }
                return node;
            });
        }
    }

    private String getCFItemSel() {
        //@formatter:off
        return "id,masterid,parent,number,name,level,isleaf,type,direction,isdealactivity,isexchangerate,isprefit";
        //@formatter:on
    }

    /////////////////////////////////////从现金流量表，余额表取数//////////////////////////////////////////////////////////////////////////////////
    private DataSet getCFSet(QFilter[] filters) {
        String sel = getCashFlowSel();
        DataSet cashflowDataset;
        if (!queryParam.isQueryFromInit()) {
            logFilter("getCFSet", filters);
            // 过滤字段设置
            Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo = queryParam.getCashflowOrmInfo();
            // 辅助字段过滤
            List<QFilter> middle = cashflowOrmInfo.getMiddle();
            if (!CollectionUtils.isEmpty(middle)) {
                cashflowDataset = null;
                // 按属性前缀分组，分多次查询后合并结果
                Map<String, QFilter> qFilterMap = new HashMap<>(middle.size());
                // Filters are grouped by the property prefix before the first dot, and same-prefix
                // filters are ANDed together; "a.x" and "a.y" form one group, "b.z" another,
                // giving two queries.
                middle.forEach(e -> qFilterMap.compute(e.getProperty().split("\\.")[0], (k, v) -> {
                    if (v == null)
                        v = e;
                    else
                        v.and(e);
                    return v;
                }));
                for (QFilter qFilter : qFilterMap.values()) {
                    // Copies the array with one extra slot and puts the group's filter in it, so
                    // the split filters passed in are not written to.
                    filters = Arrays.copyOf(filters, filters.length + 1);
                    filters[filters.length - 1] = qFilter;
                    DataSet dataSet =
                        GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel), filters, null, -1, "gl_cashflow");
                    if (cashflowDataset == null) {
                        cashflowDataset = dataSet;
                    } else {
                        cashflowDataset = cashflowDataset.union(dataSet);
                    }
                }
                if (cashflowDataset != null) {
                    // distinct removes identical rows from the union of the per-group results.
                    cashflowDataset = cashflowDataset.distinct();
                }
            } else {
                cashflowDataset =
                    GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel), filters, null, -1, "gl_cashflow");
            }
        } else {
            cashflowDataset = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initcashflow", sel, filters, null);
        }

        return cashflowDataset;
    }

    /**
     * Logs filters only when internal-transaction filtering is active; the message reads like
     * "getCFSetfilters:f1, f2, ".
     */
    private void logFilter(String funcName, QFilter[] filters) {
        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(funcName).append("filters:");
        if (null != filters && filters.length > 0) {
            for (QFilter filter : filters) {
                sb.append(filter).append(", ");
            }
        }
        logger.error(sb.toString());
    }

    /**
     * Selects balance columns; assgrp is added only for the internal-transaction join, and each
     * common assist key is appended as its own column.
     */
    private DataSet getAccBalance(QFilter[] filters) {
        String selectFields =
            "account,beginlocal,endlocal,yeardebitlocal,yearcreditlocal,period,endperiod";
        StringBuilder ass = new StringBuilder(selectFields);
        if (queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            ass.append(",assgrp");
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            ass.append(",").append(comassist);
        }
        selectFields = ass.toString();
        logFilter("getAccBalance", filters);
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance", selectFields, filters, null);
    }

    /**
     * Balance rows for the filtered orgs, book type and account table whose period and end period
     * fit the queried span, plus common-assist filters.
     */
    private QFilter[] getBalanceFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("accounttable", "=", queryParam.getAccountTable()));
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        // endperiod must be one of the ids PeriodUtil returns for the ">" comparison with the
        // start period and the filtered orgs.
        list.add(new QFilter("endperiod", "in",
            PeriodUtil.getAvailableEndPeriodIds(">", periodId, queryParam.getFilteredChildOrg().toArray(new Long[0]))));
        list.add(new QFilter("period", "<=", periodEndId));
        // Integer division then multiplication rounds the start period down to a multiple of
        // GLUtil.TYPE_PERIOD_L; with divisor D, an id of 7D+3 becomes 7D.
        list.add(new QFilter("period", ">=", (periodId) / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        list.addAll(getComassistFilter());
        return list.toArray(new QFilter[0]);
    }

    private SumSchema getAccSumSchema() {
        // Indices 3–5 are iscash, isbank and iscasheq, and 0–2 are beginlocal, endlocal and
        // yearlocal in getOutPutAccountRowMeta, so changing that order breaks this schema.
        DataSchema leaf = new DataSchema(new int[] {3, 4, 5}, new int[] {0, 1, 2});
        return new SumSchema(leaf, null, null);
    }

    /**
     * The first six columns must stay in this order because getAccSumSchema addresses them by
     * index; common-assist columns follow.
     */
    private RowMeta getOutPutAccountRowMeta() { // 注意顺序
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("beginlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yearlocal", DataType.BigDecimalType));
        fieldList.add(new Field("iscash", DataType.BooleanType));
        fieldList.add(new Field("isbank", DataType.BooleanType));
        fieldList.add(new Field("iscasheq", DataType.BooleanType));
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    ///////////////////////////从凭证表获取数据///////////////////////////////////////////////////////////////
    private DataSet getVoucherSet(QFilter[] qFilters) {
        logFilter("getVoucherSet", qFilters);
        // Queries vouchers through VoucherQueryUtils with no order-by and -1 as the limit
        // argument.
        DataSet voucherDs = VoucherQueryUtils.queryDataSet(getVoucherSel(), qFilters, null, -1);
        return voucherDs;
    }

    /**
     * Entry fields are aliased to plain names so the voucher rows use the same column names as the
     * other sources.
     */
    private String getVoucherSel() {
        List<String> sels = new ArrayList<>(12);
        sels.add("org");
        sels.add("bookeddate");
        sels.add("entries.account account");
        sels.add("entries.debitlocal debitlocal");
        sels.add("entries.creditlocal creditlocal");
        sels.add("entries.maincfitem maincfitem");
        sels.add("entries.maincfassgrp maincfassgrp");
        sels.add("entries.maincfamount maincfamount");
        sels.add("entries.suppcfitem suppcfitem");
        sels.add("entries.suppcfamount suppcfamount");
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add("entries." + comassist + " " + comassist);
        }
        logger.info("getVoucherSel : " + sels.toString());
        // List.toString gives "[org, bookeddate, ...]"; stripping the brackets leaves the
        // comma-separated select string.
        return sels.toString().replace("[", "").replace("]", "");
    }

    private QFilter[] getVoucherFilter() {
        ArrayList<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        // Only the queried start and end periods are matched, not the periods between them.
        list.add(new QFilter("period", "in", new Long[] {queryParam.getPeriodIdByQueryType(), queryParam.getPeriodEndIdByQueryType()}));
        QFilter dateBegin = new QFilter("bookeddate", "<", queryParam.getDateBegin());
        QFilter dataEnd = new QFilter("bookeddate", ">", queryParam.getDateEnd());
        // or() folds the end condition into dateBegin, so one filter matches vouchers booked
        // before the begin date or after the end date.
        dateBegin.or(dataEnd);
        list.add(dateBegin);
        // Only bills in status B or C are read.
        list.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        List<QFilter> comassistFilter = getComassistFilter();
        // getComassistFilter returns freshly created filters on each call, so prefixing
        // common-assist properties with "entries." here leaves the cash flow and balance filters
        // unchanged.
        comassistFilter.forEach(fiter -> {
            if (fiter.getProperty().startsWith("comassist")) {
                fiter.__setProperty("entries." + fiter.getProperty());
            }
        });
        list.addAll(comassistFilter);
        return list.toArray(new QFilter[0]);
    }

    /////////////////////////////////////////////////辅助余额表，凭证表过滤------->内部交易///////////////////////////////////////////////////////////////////////

    private Set<Long> getIntBaseAssgrp(Set<Long> orgIds) {
        DataSet customerDs = getIntCustomer();
        DataSet supplierDs = getIntSupplier();
        DataSet orgDs = getIntOrg(orgIds);
        DataSet bizPartnerDs = getIntBizPartner();
        DataSet assistBdHG = getGLAssistBdIds();
        // Matches each (id, flexfield) pair to gl_assist_bd rows on both asstype and assval,
        // keeping only hg.
        DataSet intcustomerHG =
            customerDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[] {"hg"}).finish();
        DataSet intSupplierDs =
            supplierDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[] {"hg"}).finish();
        DataSet intOrgDs = orgDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[] {"hg"}).finish();
        DataSet intBizPartnerDs =
            bizPartnerDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[] {"hg"}).finish();
        // A set removes duplicates when one assist group matches more than one source.
        Set<Long> hgs = new HashSet<>(16);
        for (Row row : intcustomerHG) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }
        for (Row row : intSupplierDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }
        for (Row row : intOrgDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }
        for (Row row : intBizPartnerDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }
        // The four joined sets are closed once read; the returned set holds plain ids.
        intcustomerHG.close();
        intSupplierDs.close();
        intOrgDs.close();
        intBizPartnerDs.close();
        return hgs;
    }

    private DataSet getGLAssistBdIds() {
        List<String> flexfieldList = getBaseFlwxfield();
        QFilter flexfieldFilter = new QFilter("asstype", "in", flexfieldList);
        // Reads the assist value, assist type and group id for assist types whose flexfield comes
        // from the four value sources.
        DataSet glAssistBdDataSet = QueryServiceHelper.queryDataSet("sd", "gl_assist_bd", "assval,asstype,hg", new QFilter[] {flexfieldFilter}, null);
        return glAssistBdDataSet;
    }

    private List<String> getBaseFlwxfield() {
        List<String> flexfield = new ArrayList<>(3);
        // Flexfields of assist types whose value source is customer, supplier, org or business
        // partner.
        QFilter sourceF = new QFilter("valuesource", "in", new String[] {"bd_customer", "bd_supplier", "bos_org", "bd_bizpartner"});
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bd_asstacttype", "flexfield", new QFilter[] {sourceF}, null);) {
            for (Row row : ds) {
                flexfield.add(row.getString("flexfield"));
            }
        }
        return flexfield;
    }

    private DataSet getIntCustomer() {
        // Enabled customers in status C with a non-zero internal_company value.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[] {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_customer", "id", qFilters, null);) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_customer");
            DataSet bdAsstacttypeDataSet =
                QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[] {valuesourceFilter}, null);
            // A cross join pairs every customer id with every matching flexfield; 2 customers and
            // 1 flexfield give 2 rows.
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[] {"id"}, new String[] {"flexfield"}).finish();
            return ds;
        }

    }

    private DataSet getIntSupplier() {
        // Same rules as getIntCustomer, applied to bd_supplier with supplier-sourced flexfields.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[] {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_supplier", "id", qFilters, null);) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_supplier");
            DataSet bdAsstacttypeDataSet =
                QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[] {valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[] {"id"}, new String[] {"flexfield"}).finish();
            return ds;
        }
    }

    private DataSet getIntBizPartner() {
        // Same rules as getIntCustomer, applied to bd_bizpartner with business-partner-sourced
        // flexfields.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[] {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntBizPartner", "bd_bizpartner", "id", qFilters, null);) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_bizpartner");
            DataSet bdAsstacttypeDataSet =
                QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[] {valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[] {"id"}, new String[] {"flexfield"}).finish();
            return ds;
        }
    }

    /**
     * Unlike the other sources, orgs are not tested on internal_company; they are limited to the
     * given ids, enabled and in status C.
     */
    private DataSet getIntOrg(Set<Long> orgcoll) {
        QFilter idFilter = new QFilter("id", "in", orgcoll);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // and() combines the three conditions into statusFilter, which becomes the single filter
        // passed to the query.
        QFilter[] qFilters = new QFilter[] {statusFilter.and(enableFilter).and(idFilter)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bos_org", "id,name", qFilters, null);) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bos_org");
            DataSet bdAsstacttypeDataSet =
                QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[] {valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[] {"id"}, new String[] {"flexfield"}).finish();
            return ds;
        }
    }

    /**
     * The leaf level is built from the leaf, org, cash flow and common-assist schemas; parent and
     * total levels are cash flow and grand total.
     */
    private SumSchema getSumSchema() {
        DataSchema leafSchema = put(null, getLeafSchema());
        leafSchema = put(leafSchema, getOrgSchema());
        leafSchema = put(leafSchema, getCashFlowSchema());
        leafSchema = put(leafSchema, getComAssistSchema());
        DataSchema parentSchema = getCashFlowSchema();
        DataSchema totalSchema = getTotalSchema();
        return new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    /**
     * The first non-null input becomes the result, and each later input goes to its setParent; a
     * null input before any result leaves the result null.
     */
    private DataSchema put(DataSchema result, DataSchema input) {
        if (result == null) {
            result = input;
        } else {
            result.setParent(input);
        }
        return result;
    }

    private DataSchema getTotalSchema() {
        String[] grpBy = new String[0];
        // An empty group-by sums amount and yearamount over all rows.
        String[] sumBy = new String[] {"amount", "yearamount"};
        return getDataSchema(grpBy, sumBy);
    }

    private DataSchema getCashFlowSchema() {
        String[] grpBy = new String[] {"cfitem"};
        String[] sumBy = new String[] {"amount", "yearamount"};
        return getDataSchema(grpBy, sumBy);
    }

    private DataSchema getComAssistSchema() {
        List<String> grpBy = new ArrayList<>(2);
        // Groups by the common-assist keys of getComAssistValsList.
        grpBy.addAll(queryParam.getComAssistValsList().stream().map(comassist -> comassist.t1).collect(Collectors.toList()));
        String[] sumBy = new String[] {"amount", "yearamount"};
        return getDataSchema(grpBy.toArray(new String[0]), sumBy);
    }

    private DataSchema getOrgSchema() {
        // Returns null when orgs are not shown, so put skips the org level.
        if (!queryParam.isShowOrg()) {
            return null;
        }
        String[] grpBy = new String[] {"cfitem", "orgid"};
        String[] sumBy = new String[] {"amount", "yearamount"};
        return getDataSchema(grpBy, sumBy);
    }

    /**
     * Default leaf grouping used when assist is shown without common assists.
     */
    private static final String[] grpBy = new String[] {"cfitem", "orgid", "assgrp"};

    /**
     * Returns null when there are no common assists and assist is hidden; with common assist ca1
     * and assist shown, the grouping is cfitem, ca1, orgid, assgrp.
     */
    private DataSchema getLeafSchema() {
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        if (CollectionUtils.isEmpty(commonAssists) && !queryParam.isShowAssist()) {
            return null;
        } else {
            String[] sumBy = new String[] {"amount", "yearamount"};
            if (!CollectionUtils.isEmpty(commonAssists)) {
                List<String> newGrpBy = new ArrayList<>();
                newGrpBy.add("cfitem");
                newGrpBy.addAll(commonAssists);
                newGrpBy.add("orgid");
                if (queryParam.isShowAssist())
                    newGrpBy.add("assgrp");
                return getDataSchema(newGrpBy.toArray(new String[0]), sumBy);
            } else {
                return getDataSchema(grpBy, sumBy);
            }
        }
    }

    private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy, sumBy, outPutRowMeta);
    }

    /**
     * Period-mode filters on org, book type, currency and the same period span as
     * getBalanceFilter, with end periods taken from PeriodUtil.getPeriodIds.
     */
    private List<QFilter> getCashFlowFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("cfitem", "!=", 0));
        list.add(new QFilter("currency", "=", queryParam.getCurrency()));
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        list.add(new QFilter("endperiod", "in", PeriodUtil.getPeriodIds(">", periodId)));
        list.add(new QFilter("period", "<=", periodEndId));
        list.add(new QFilter("period", ">=", (periodId) / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // When assist is shown and getCashflowItems is non-null, rows are limited to those items;
        // otherwise any non-zero item passes.
        if (queryParam.isShowAssist()) {
            Set<Long> cashflowItems = queryParam.getCashflowItems();
            if (cashflowItems == null) {
                list.add(new QFilter("cfitem", "!=", 0));
            } else {
                list.add(new QFilter("cfitem", "in", cashflowItems));
            }
        } else {
            list.add(new QFilter("cfitem", "!=", 0));
        }
        return list;
    }

    private List<QFilter> getInitCashFlowFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("cfitem", "!=", 0));
        list.add(new QFilter("currency", "=", queryParam.getCurrency()));
        // Opening rows must have tabdelete "0".
        list.add(new QFilter("tabdelete", "=", "0"));
        return list;
    }

    /**
     * amount, period and endperiod are selected only outside opening mode; the opening query reads
     * yearamount and cfitem without them.
     */
    private String getCashFlowSel() {
        List<String> sels = new ArrayList<>(10);
        if (!queryParam.isQueryFromInit())
            sels.add("amount");
        sels.add("yearamount");
        sels.add("cfitem");
        if (queryParam.isShowOrg())
            sels.add("org orgid");
        // assgrp is also fetched for the internal-transaction join; the tasks drop it again when
        // assist is not shown.
        if (queryParam.isShowAssist() || queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf())
            sels.add("assgrp");
        if (!queryParam.isQueryFromInit()) {
            sels.add("period");
            sels.add("endperiod");
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add(comassist);
        }
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Column order is amount, yearamount, cfitem, then orgid and assgrp only when shown, then
     * common assists.
     */
    private RowMeta getOutPutRowMeta() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("amount", DataType.BigDecimalType));
        fieldList.add(new Field("yearamount", DataType.BigDecimalType));
        fieldList.add(new Field("cfitem", DataType.LongType));
        if (queryParam.isShowOrg())
            fieldList.add(new Field("orgid", DataType.LongType));
        if (queryParam.isShowAssist())
            fieldList.add(new Field("assgrp", DataType.LongType));
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 通过一组Long值构建一个DataSet
     * 
     * @param clazz
     * @param fields
     * @param dataType
     * @param fValList
     * @return DataSet
     */
    private DataSet createDatSet(Class clazz, List<String> fields, List<DataType> dataType, Set<Long> fValList) {
        // Each value in fValList becomes a one-element row, so only single-column field lists fit
        // this builder.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields.toArray(new String[fields.size()]), dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create(Objects.isNull(clazz) ? "" : clazz.getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Long row : fValList) {
            builder.append(new Object[] {row});
        }
        return builder.build();
    }

    /**
     * Builds one "in" filter per common assist: from explicitly chosen values, or else from
     * data-permission ids.
     */
    private List<QFilter> getComassistFilter() {
        List<Tuple2<String, Set<Long>>> comAssistValsList = queryParam.getComAssistValsList();
        Map<String, QFilter> map = new HashMap<>(comAssistValsList.size());
        for (Tuple2<String, Set<Long>> comAssistVals : comAssistValsList) {
            String comassist = comAssistVals.t1;
            Set<Long> values = comAssistVals.t2;
            if (!CollectionUtils.isEmpty(values)) {
                List<Object> filterValues = new ArrayList<>(values.size());
                values.forEach(e -> {
                    // Non-positive ids are dropped, and no filter is made when none remain; {0, 8}
                    // gives "in (8)", {0} gives nothing.
                    if (e > 0) {
                        filterValues.add(e);
                    }
                });
                if (!CollectionUtils.isEmpty(filterValues))
                    map.put(comassist, new QFilter(comassist, "in", filterValues));
            }
        }
        // 增加权限填充
        List<Long> orgs = CollectionUtils.isEmpty(queryParam.getOrgs()) ? Lists.newArrayList(queryParam.getPorg()) : queryParam.getOrgs();
        // Permission ids apply only to keys without an explicit filter, so a user's chosen values
        // take precedence; orgs falls back to the single porg when getOrgs is empty.
        queryParam.getCommonAssists().forEach(commonAssist -> ComAssistService.getDataPermIds(commonAssist, orgs, "id").ifPresent(ids -> {
            if (!map.containsKey(commonAssist.key)) {
                map.put(commonAssist.key, new QFilter(commonAssist.key, "in", ids));
            }
        }));
        logger.info("getComassistFilter filters :" + map.values());
        // Returns a new list each call, so callers can append to it or rename properties without
        // affecting later calls.
        return Lists.newArrayList(map.values());
    }
}
