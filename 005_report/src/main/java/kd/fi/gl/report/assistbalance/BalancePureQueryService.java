/*
 * Builds ORM filter lists for the assist balance report and runs its queries against the balance,
 * balance log, voucher and initial balance entities. buildBalanceQFilters resolves the account set
 * through an AccountTreeModel and builds the common conditions. It puts a copy of them in the
 * thread cache before adding period conditions. buildBalanceLogQFilters reads that copy, so it
 * must run afterwards on the same thread. queryInitBalance combines account book info, period rows
 * and initial balance rows with Algo DataSet joins, giving year amounts net of their
 * profit-and-loss part per org and start-period year. Each query method binds the entity type on a
 * new ORM and, when DebugTrace is on, logs the filters truncated.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.QueryParamRpt;

import org.apache.commons.lang3.StringUtils;

public class BalancePureQueryService {

    private static final Log LOG = LogFactory.getLog(BalancePureQueryService.class);

    /**
     * Entity name that queryBalanceLog uses both to bind the supplied entity type and as the query
     * target.
     */
    private static final String ENTITY_BALANCE_LOG = "gl_balance_log";

    /**
     * Key made from the class's string form plus a suffix; because ThreadCache is per thread, the
     * cached filters only reach buildBalanceLogQFilters when it runs on the thread that called
     * buildBalanceQFilters.
     */
    private static final String QFILTER_CACHE_KEY = BalancePureQueryService.class + "commonfilter";

    /**
     * Voucher bill statuses kept by buildPLVoucherQfilters; vouchers in any other status are left
     * out of the profit-and-loss voucher query.
     */
    private static final String[] VOUCHER_BALANCE_STATUS = {"B", "C", "P"};


    /**
     * Returns the filter list together with the account tree model, so callers can reuse the
     * refined account ids; the cached copy holds only the common conditions, while the returned
     * list also carries period and assist conditions.
     */
    public static Tuple<List<QFilter>, AccountTreeModel> buildBalanceQFilters(Long[] orgIds, long bookTypeId,
                                                                              long accountTableId, Long beginPeriodId, Long endPeriodId, boolean isShowPeriod,
                                                                              Set<Long> currencies, Set<Long> measureUnitIds,
                                                                              Set<Long> accountIds,
                                                                              boolean isShowLeafAccount, QueryParamRpt qParam) {
        // A null or non-positive endPeriodId fails with IllegalArgumentException before the org
        // check; a null or empty org array then raises KDBizException.
        Preconditions.checkArgument(null != endPeriodId && endPeriodId > 0);
        if (null == orgIds || orgIds.length == 0) {
            throw new KDBizException("no orgs specificed. ");
        }

        QueryParam queryParam = new QueryParam();
        // The chosen account ids go into the tree model only as a filter; special accounts are
        // excluded and the leaf-only flag is passed through.
        queryParam.setAccountFilter(new QFilter("id", "in", accountIds));
        queryParam.setSpecialAccount(false);
        queryParam.setOnlyLeafAcctBal(isShowLeafAccount);
        AccountTreeModel accTreeModel = new AccountTreeModel(orgIds, accountTableId, endPeriodId, queryParam);

        // The account ids resolved by the model, not the raw accountIds argument, are what the
        // balance filter matches on.
        Set<Long> refinedFilterAccIds = accTreeModel.getFilterAccountIds();
        LOG.info("Acc_masterIds: {}", refinedFilterAccIds);
        List<QFilter> qFilters = buildCommonQFilters(orgIds, bookTypeId, accountTableId, currencies, measureUnitIds,
                refinedFilterAccIds);
        // Each filter is copied before caching because the list below keeps growing;
        // buildBalanceLogQFilters then adds its own period range to the cached copy instead of
        // these period conditions.
        ThreadCache.put(QFILTER_CACHE_KEY, qFilters.stream().map(QFilter::copy)
                .collect(Collectors.toList()));

        // Only when a positive begin period is given, endperiod is restricted to the ids
        // PeriodUtil.getAvailableEndPeriodIds returns for ">" and that begin period in these orgs.
        if (null != beginPeriodId && beginPeriodId > 0) {
            qFilters.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">",
                    beginPeriodId, orgIds)));
        }
        if (isShowPeriod) {
            // With per-period display, period must be one of the ids PeriodUtil.getPeriodIds lists
            // from the begin to the end period.
            List<Long> periodIds = PeriodUtil.getPeriodIds(beginPeriodId, endPeriodId);
            qFilters.add(new QFilter("period", "in", periodIds));
        } else {
            // Otherwise period runs from the lower bound below up to the end period, both ends
            // inclusive.
            qFilters.add(new QFilter("period", "<=", endPeriodId));
            // Integer division then multiplication by PeriodUtil.TYPE_PERIOD_L drops the
            // remainder, so every end period id in the same block of TYPE_PERIOD_L ids maps to the
            // same lower bound.
            qFilters.add(new QFilter("period", ">=",
                    endPeriodId / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
        }

        // 辅助、实体辅助过滤
        qFilters.addAll(buildComAssistQFilters("", qParam));
        return Tuple.create(qFilters, accTreeModel);
    }

    /**
     * Only the exact prefix "entries." selects the bill-side filters, with each key mapped onto
     * the voucher entry field; any other prefix, including "", yields the balance-side filters and
     * the prefix is not applied.
     */
    private static List<QFilter> buildComAssistQFilters(String prefix, QueryParamRpt qParam) {
        if ("entries.".equals(prefix)) {
            return qParam.getComAssistFiltersForBill(key -> prefix + key);
        } else {
            return qParam.getComAssistFiltersForBal();
        }
    }

    /**
     * 构建余额过滤条件的基础条件，给用于计算未结转期间数据
     */
    public static List<QFilter> buildBalanceLogQFilters(Long endPeriodId) {
        // Reads the copy cached by buildBalanceQFilters; checkState throws IllegalStateException
        // when nothing was cached on this thread.
        List<QFilter> qFilters = (List<QFilter>) ThreadCache.get(QFILTER_CACHE_KEY);

        Preconditions.checkState(null != qFilters);

        // 限定本年内未结转的
        qFilters.add(new QFilter("period", ">=",
                endPeriodId / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
        // Conditions are added to the cached list itself, so a second call on the same thread
        // appends another set of period and calculated conditions to that same list.
        qFilters.add(new QFilter("period", "<=", endPeriodId));
        // Keeps only log rows whose calculated field equals the string "0".
        qFilters.add(new QFilter("calculated", "=", "0"));

        return qFilters;
    }

    /**
     * build pl balance type voucher qfilters
     */
    public static List<QFilter> buildPLVoucherQfilters(Long[] orgIds, long bookTypeId, long yearMinPeriodId,
                                                       long endPeriodId, Set<Long> currencies,
                                                       Set<Long> measureUnitIds, Set<Long> accIds, QueryParamRpt qParam) {
        // Fields on voucher entries carry the "entries." prefix, while header fields such as
        // period, status, book type and org do not.
        List<QFilter> plQfilters = new ArrayList<>(8);
        plQfilters.add(new QFilter("sourcetype", "=", "1"));
        // The period range is inclusive at both ends, from yearMinPeriodId to endPeriodId.
        plQfilters.add(new QFilter("period.id", ">=", yearMinPeriodId));
        plQfilters.add(new QFilter("period.id", "<=", endPeriodId));
        plQfilters.add(new QFilter("billstatus", "in", VOUCHER_BALANCE_STATUS));
        plQfilters.add(new QFilter("booktype", "=", bookTypeId));
        plQfilters.add(new QFilter("org", "in", orgIds));
        // An empty set adds no condition, so every currency is kept; units and accounts below
        // follow the same rule.
        if (!CollectionUtils.isEmpty(currencies)) {
            plQfilters.add(new QFilter("entries.currency", "in", currencies));
        }
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            plQfilters.add(new QFilter("entries.measureunit", "in", measureUnitIds));
        }
        if (!CollectionUtils.isEmpty(accIds)) {
            plQfilters.add(new QFilter("entries.account.id", "in", accIds));
        }



        // 辅助、实体辅助过滤
        plQfilters.addAll(buildComAssistQFilters("entries.", qParam));

        return plQfilters;
    }

    /**
     * build init balance table's filters
     */
    public static List<QFilter> buildInitBalanceQfilters(Long[] orgIds, long bookTypeId, Set<Long> currencies,
                                                         Set<Long> measureUnitIds, Set<Long> accIds, QueryParamRpt qParam) {
        // Same shape as the voucher filters but on the initial balance entity's own fields, with
        // no period, status or account table conditions.
        List<QFilter> plQfilters = new ArrayList<>(8);

        plQfilters.add(new QFilter("org", "in", orgIds));
        plQfilters.add(new QFilter("booktype", "=", bookTypeId));
        if (!CollectionUtils.isEmpty(currencies)) {
            plQfilters.add(new QFilter("currency", "in", currencies));
        }
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            plQfilters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        if (!CollectionUtils.isEmpty(accIds)) {
            plQfilters.add(new QFilter("account.id", "in", accIds));
        }
        // 辅助、实体辅助过滤
        plQfilters.addAll(buildComAssistQFilters("", qParam));

        return plQfilters;
    }



    /**
     * Base conditions shared by the balance query and, through the thread cache, the balance log
     * query.
     */
    private static List<QFilter> buildCommonQFilters(Long[] orgIds, long bookTypeId, long accountTableId,
                                                     Set<Long> currencies, Set<Long> measureUnitIds, Set<Long> accountIds) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        if (!CollectionUtils.isEmpty(currencies)) {
            qFilters.add(new QFilter("currency", "in", currencies));
        }
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            qFilters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        // Unlike currencies and units, the account condition is added even when accountIds is
        // empty.
        qFilters.add(new QFilter("account", "in", accountIds));

        return qFilters;
    }

    /**
     * query balance table
     */
    public static DataSet queryBalanceByAssist(MainEntityType ormBalanceEntity, String selectors, QFilter[] filters,
                                               String queryOrder, int limit, String entity) {
        // The entity name is supplied by the caller, so the same method serves any balance-like
        // entity whose type is passed in.
        Preconditions.checkArgument(ormBalanceEntity != null);

        ORM orm = ORM.create();
        orm.setDataEntityType(entity, ormBalanceEntity);
        if (DebugTrace.enable()) {
            // Each filter's text is cut to 1000 characters so large in-lists do not flood the log.
            LOG.info("balance_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                                    .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }

        // Start time for the elapsed milliseconds logged after the query returns.
        long qTick = System.currentTimeMillis();

        DataSet balance = orm.queryDataSet(BalancePureQueryService.class.getName(), entity, selectors,
                Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
        LOG.info("query balance table cost: {}", System.currentTimeMillis() - qTick);

        return balance;
    }

    public static DataSet queryBalanceLog(MainEntityType ormBalanceLogEntity, String selectors, QFilter[] filters,
                                          String queryOrder, int limit) {
        Preconditions.checkArgument(ormBalanceLogEntity != null);

        ORM orm = ORM.create();
        orm.setDataEntityType(ENTITY_BALANCE_LOG, ormBalanceLogEntity);
        if (DebugTrace.enable()) {
            LOG.info("balance_log_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }

        // Same flow as queryBalanceByAssist, but with a fixed entity name and no timing log.
        DataSet balance = orm.queryDataSet(BalancePureQueryService.class.getName(), ENTITY_BALANCE_LOG, selectors,
                Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);

        return balance;
    }

    public static DataSet queryVoucher(MainEntityType ormVoucherEntity, String selectors, QFilter[] filters,
                                       String queryOrder, int limit) {
        Preconditions.checkArgument(ormVoucherEntity != null);

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", ormVoucherEntity);
        if (DebugTrace.enable()) {
            LOG.info("voucher_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }

        return VoucherQueryUtils.ormQueryDataSet(ormVoucherEntity, selectors, filters, queryOrder, -1);
    }

    /**
     * get init balance data set of the organizations whose books finished
     * initialization with a start period between yearMinPeriodId and
     * endPeriod; the year amounts exclude the profit and loss part.
     */
    public static DataSet queryInitBalance(MainEntityType ormInitBalanceEntity,
                                           List<Long> orgList, long bookTypeId, long yearMinPeriodId, long endPeriod,
                                           List<QFilter> initBalanceFilters, List<String> groupFields, List<String> initBalanceSelectors) {
        // Returns null rather than an empty data set when no orgs are given or the book type is 0,
        // so callers must handle null.
        if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }

        if (bookTypeId == 0) {
            return null;
        }

        // Looks up one set of book infos for the distinct orgs and the given book type.
        List<AccountBookInfo> bookList = BDUtil.getBookFromAccSys(new HashSet<>(orgList), bookTypeId);

        // key为org_id,value为period_id
        Map<Long, Long> startMap = new HashMap<>();
        Set<Long> startPeriodIds = new HashSet<>(10);
        // A book counts only when initialization has ended and its start period lies in the
        // inclusive range from yearMinPeriodId to endPeriod; if several books share an org, the
        // last one read wins in startMap.
        for (AccountBookInfo bookInfo : bookList) {
            if (!bookInfo.isIsendinit()) {
                continue;
            }

            long startPeriodId = bookInfo.getStartPeriodId();
            if (startPeriodId < yearMinPeriodId || startPeriodId > endPeriod) {
                continue;
            }
            long orgId = bookInfo.getOrgId();
            startMap.put(orgId, startPeriodId);
            startPeriodIds.add(startPeriodId);
        }

        // startPeriodSet中存储期初期、年度对应关系
        String selPeriod = "id period, periodyear";
        // When no book qualifies the id set is empty, and the inner join further down then yields
        // no rows.
        QFilter fperiodId = new QFilter("id", "in", startPeriodIds);
        DataSet startPeriodSet = getPeriodSet(selPeriod, fperiodId.toArray());

        DataSet orgPeriodSet = getOrgPeriodDS(startMap);

        // startPeriodSet的K=org,V=period,periodyear
        startPeriodSet = startPeriodSet.join(orgPeriodSet, JoinType.LEFT).on("period", "period")
                .select(new String[]{"period", "periodyear"}, new String[]{"org"}).finish();

        // period and periodyear are dropped from the selectors because each row gets them from the
        // start period join instead.
        List<String> refinedSelectFields = initBalanceSelectors.stream()
                .filter(x -> !x.equals("period") && !x.equals("periodyear")).collect(Collectors.toList());
        String initSel = String.join(",", refinedSelectFields) + ","
                + "yeardebitqty,yearcreditqty,yeardebitfor,yearcreditfor,yeardebitlocal,"
                + "yearcreditlocal,yearprofitdebitqty,yearprofitcreditqty,yearprofitdebitfor,"
                + "yearprofitcreditfor,yearprofitdebitlocal,yearprofitcreditlocal";

        // 只查询科目类型为4的科目
        List<String> acctTypes = new ArrayList<>();
        acctTypes.add("4");
        // The account type condition is added to the caller's list, so that list keeps it after
        // this call returns.
        initBalanceFilters.add(new QFilter("account.accounttype.accounttype", "in", acctTypes));

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_initbalance", ormInitBalanceEntity);
        DataSet initBalanceSet = orm.queryDataSet(BalancePureQueryService.class.getName(), "gl_initbalance", initSel,
                initBalanceFilters.toArray(new QFilter[0]), null);

        List<String> refinedGroupFields = groupFields.stream()
                .filter(x -> !x.equals("period") && !x.equals("periodyear")).collect(Collectors.toList());
        // Turns the group fields into a comma-separated select list.
        String groupSel = sqltList(refinedGroupFields);
        // Each v column is a year amount minus its profit part; for example yeardebitlocal 500 and
        // yearprofitdebitlocal 120 give vdebitlocal 380.
        initBalanceSet = initBalanceSet.select(
                groupSel + "," + "yeardebitqty-yearprofitdebitqty vdebitqty,"
                        + "yearcreditqty-yearprofitcreditqty vcreditqty,"
                        + "yeardebitfor-yearprofitdebitfor vdebitfor,"
                        + "yearcreditfor-yearprofitcreditfor vcreditfor,"
                        + "yeardebitlocal-yearprofitdebitlocal vdebitlocal,"
                        + "yearcreditlocal-yearprofitcreditlocal vcreditlocal");

        // Output columns are the group fields followed by the six v columns, whose names must
        // match the aliases in the select above.
        List<String> initAmountList = new ArrayList<>();
        initAmountList.addAll(refinedGroupFields);
        initAmountList.addAll(Arrays.asList(vamoutFileds));

        // 按组织关联启用期间的年度，期间置为0
        initBalanceSet = initBalanceSet.join(startPeriodSet, JoinType.INNER).on("org", "org")
                .select(initAmountList.toArray(new String[0]), new String[]{"0L period", "periodyear"}).finish();

        // Adds a constant vcount column with the expression "0" to every row.
        initBalanceSet = initBalanceSet.addField("0", "vcount");

        return initBalanceSet;
    }

    /**
     * 获取组织期间数据集
     */
    private static DataSet getOrgPeriodDS(Map<Long, Long> map) {
        // 构造Org,Period集合
        String[] fieldNames = {"org", "period"};
        // Both columns are longs; the builder below appends one row for each org and its start
        // period.
        DataType[] dataTypes = {DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        DataSetBuilder builder = Algo.create(BalancePureQueryService.class.getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        return builder.build();
    }

    /**
     * Relies on the List.toString format "[a, b]": ["org", "account"] gives "org, account", and an
     * empty list gives an empty string.
     */
    private static String sqltList(List<String> list) {
        String sel = list.toString();
        return sel.substring(1, sel.length() - 1);
    }

    /**
     * get all fields in a data set
     */
    public List<String> getDSFileds(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> result = new ArrayList<>(fields.length);
        for (Field field : fields) {
            String alias = field.getAlias();
            result.add(alias);
        }

        return result;
    }

    /**
     * convert act id column to master id in input data set
     */
    private DataSet actIdToMasterId(DataSet voucherSet) {
        List<String> voucherList = getDSFileds(voucherSet);
        if (voucherList.contains("account")) {
            Set<Long> acctIds = new HashSet<>(100);
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);
            }

            DataSet acctSet = getAccountSet("id, masterid account", new QFilter("id", "in", acctIds));
            List<String> fieldList = getDSFileds(voucherSet);
            fieldList.remove("account");
            voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id")
                    .select(fieldList.toArray(new String[0]), new String[]{"account"}).finish();
        }

        return voucherSet;
    }

    private static DataSet getAccountSet(String selector, QFilter filter) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".account", "bd_accountview",
                selector, filter.toArray(), null);
    }

    /**
     * Queries bd_period with the given selector and filters and no ordering.
     */
    private static DataSet getPeriodSet(String selector, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".period", "bd_period", selector,
                filters, null);
    }

    /**
     * Names of the six net year amount columns produced by the select in queryInitBalance, used as
     * the join's left-side output fields.
     */
    private static final String[] vamoutFileds = {"vdebitqty", "vcreditqty", "vdebitfor", "vcreditfor", "vdebitlocal",
            "vcreditlocal"};

}
