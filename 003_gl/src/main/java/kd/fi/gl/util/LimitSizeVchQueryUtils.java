/*
 * Fetches at most top voucher rows for a report, using balance-table group counts to narrow the
 * voucher query when every filter maps onto a balance dimension. query first adds the currency and
 * unit exclusions and enhances the filters. tryTransferToBalAndExtVchFilters then splits them, and
 * any unrecognised property sends the request straight to a single voucher query. Otherwise
 * OrderByHelper fixes the grouping columns, getParamForCountQuery builds a grouped count SQL over
 * t_gl_balance, and BalGrpCountRSH walks the ordered groups, adding up counts until top is
 * reached. It then runs one or two voucher queries limited to the collected dimension values
 * through doExtVoucherQuery and returns the DataSet with its row count.
 */
package kd.fi.gl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;

import org.apache.commons.collections4.list.UnmodifiableList;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 限制条数的凭证查询 <br/>
 * 条件都能转换为余额表维度时，先按维度汇总余额表的条数，据此确定凭证查询的维度值范围；
 * 存在无法转换的条件时，直接进行凭证查询。
 */
public class LimitSizeVchQueryUtils {

    private static final VoucherSchema VOUCHER = VoucherSchema.instance;
    /**
     * Voucher field name to balance-table field name for the shared dimensions, used to rename
     * filters. Values must stay distinct, since BAL_2_VCH inverts the map with Collectors.toMap,
     * which throws on duplicate keys.
     */
    static final Map<String, String> VCH_2_BAL = new HashMap<String, String>(4) {
        {
            put("org", "org");
            put("booktype", "booktype");
            put("period", "period");
            put("entries.account", "account");
            put("entries.currency", "currency");
            put("entries.measureunit", "measureunit");
        }
    };

    /**
     * Reverse of VCH_2_BAL, turning balance dimension names back into voucher field names; names
     * not found here, such as common assist keys, get an entries. prefix in doExtVoucherQuery.
     */
    static final Map<String, String> BAL_2_VCH =
        VCH_2_BAL.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

    /**
     * Fixed order for grouping and sorting; it has five entries while VCH_2_BAL has six keys, so a
     * dimension outside this list is never grouped even when it is filtered.
     */
    static final List<String> ALL_VCH_DIM_AND_ORDER =
        Arrays.asList(VOUCHER.org.toFullName(), VOUCHER.bookType.toFullName(), VOUCHER.currency.toFullName(),
            VOUCHER.unit.toFullName(), VOUCHER.period.toFullName());

    /**
     * Same order in balance-table names; each full name is looked up in VCH_2_BAL, and a name that
     * is not a key there maps to null.
     */
    static final List<String> ALL_BAL_DIM_AND_ORDER =
        ALL_VCH_DIM_AND_ORDER.stream().map(VCH_2_BAL::get).collect(Collectors.toList());

    private static final Log LOGGER = LogFactory.getLog(LimitSizeVchQueryUtils.class);

    /**
     * Builds parallel column lists for the balance count query and the voucher query; position i
     * in both lists names the same dimension, so voucher ordering follows the order of the balance
     * groups.
     */
    static class OrderByHelper {
        protected final UnmodifiableList<String> balGroupAndOrderBy;
        protected final UnmodifiableList<String> vchGroupAndOrderBy;

        OrderByHelper(List<QFilter> balDimFilters) {
            Set<String> existedBalDim = new HashSet<>();
            // Only dimensions that carry a balance filter take part, kept in the fixed
            // ALL_BAL_DIM_AND_ORDER order.
            balDimFilters.forEach(dimFilter -> existedBalDim.add(dimFilter.getProperty()));

            List<String> existedBalOrderBy =
                ALL_BAL_DIM_AND_ORDER.stream().filter(existedBalDim::contains).collect(Collectors.toList());
            List<String> vchOrderBy =
                existedBalOrderBy.stream().map(BAL_2_VCH::get).collect(Collectors.toList());
            // indexOf returns -1 when org is not filtered, so the assist keys then go in at
            // position 0.
            int insertIndex = existedBalOrderBy.indexOf("org") + 1;
            // 公共辅助维度插在组织之后
            List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
            // Walking the keys backwards while inserting at one fixed index keeps their original
            // order: with org present and keys a, b, the list becomes org, a, b, then the
            // remaining dimensions. Assist keys are added whether or not they were filtered.
            for (int i = maxCommonAssistKeys.size() - 1; i >= 0; i--) {
                String comAssistKey = maxCommonAssistKeys.get(i);
                existedBalOrderBy.add(insertIndex, comAssistKey);
                vchOrderBy.add(insertIndex, "entries." + comAssistKey);
            }
            balGroupAndOrderBy = new UnmodifiableList<>(existedBalOrderBy);
            vchGroupAndOrderBy = new UnmodifiableList<>(vchOrderBy);
        }
    }

    /**
     * Reads the grouped balance counts, which arrive ordered by the balance dimensions, and turns
     * them into voucher queries. Returns the voucher DataSet and a row count capped at top.
     */
    static class BalGrpCountRSH implements ResultSetHandler<Tuple<DataSet, Integer>> {
        final UnmodifiableList<String> balGroupAndOrderBy;
        final UnmodifiableList<String> vchGroupAndOrderBy;
        final int top;
        final String selectFields;
        final List<QFilter> extraFilters;

        BalGrpCountRSH(UnmodifiableList<String> balGroupAndOrderBy, UnmodifiableList<String> vchGroupAndOrderBy,
            int top, String selectFields, List<QFilter> extraFilters) {
            this.balGroupAndOrderBy = balGroupAndOrderBy;
            this.vchGroupAndOrderBy = vchGroupAndOrderBy;
            this.top = top;
            this.selectFields = selectFields;
            this.extraFilters = extraFilters;
        }

        /**
         * If all groups together hold fewer than top rows, one voucher query over the collected
         * values is enough. Otherwise it takes preCount rows from the groups that fit wholly under
         * top and top - preCount rows from the group that crossed top. Example: top 100 and group
         * counts 40, 50, 30 give preCount 90, so 90 rows come from the first two groups and 10
         * from the third, and count becomes 100.
         */
        @Override
        public Tuple<DataSet, Integer> handle(ResultSet resultSet) throws Exception {
            // 注意：在此前提下，余额表的count量是和凭证查询的条目一致的
            Triple<Boolean, Tuple<Integer, Integer>, Tuple<Map<String, Set<Long>>, Map<String, Set<Long>>>> rs =
                parseBalRS(resultSet);
            int count = rs.getMiddle().item1;
            int preCount = rs.getMiddle().item2;
            Map<String, Set<Long>> inLimitValues = rs.getRight().item1;
            Map<String, Set<Long>> onLimitValues = rs.getRight().item2;
            boolean containOtherDim = rs.getLeft();
            DataSet vchDs;
            if (count < top) {
                vchDs = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), null, top, inLimitValues);
            } else {
                String orderByInSql = null;
                // 后续行的维度值仍落在已收集的范围内时，按维度排序后再取前preCount条
                if (containOtherDim) {
                    // The in-limit values are per-field sets, so their cross product can also
                    // match a later group. Ordering the voucher rows by the same dimensions as the
                    // balance rows puts the rows of the earlier groups inside the first preCount.
                    orderByInSql = String.join(", ", vchGroupAndOrderBy);
                }
                DataSet inSize = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), orderByInSql,
                    preCount, inLimitValues);
                // The on-limit sets hold only the values of the one group that reached top, so
                // this query fills the remaining top - preCount rows.
                DataSet leavedSize = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), null,
                    (top - preCount), onLimitValues);
                vchDs = inSize.union(leavedSize);
                // The reported count is capped at top rather than the summed group count.
                count = top;
            }
            return new Tuple<>(vchDs, count);
        }

        /**
         * Scans the ordered group rows once. It returns whether a later group falls inside the
         * collected sets, the running count with the count before the crossing group, and the
         * values of the groups under top with those of the crossing group. Each field starts with
         * an empty set in both maps, so get never returns null; with no rows, or when the first
         * row already reaches top, the in-limit sets stay empty.
         */
        Triple<Boolean, Tuple<Integer, Integer>, Tuple<Map<String, Set<Long>>, Map<String, Set<Long>>>> parseBalRS(
            ResultSet resultSet) throws Exception {

            // 初始化条件集合缓存对象
            Map<String, Set<Long>> inLimitValues = new HashMap<>();
            Map<String, Set<Long>> onLimitValues = new HashMap<>();
            balGroupAndOrderBy.forEach(field -> {
                inLimitValues.put(field, new HashSet<>());
                onLimitValues.put(field, new HashSet<>());
            });

            int count = 0;
            int preCount = 0;
            boolean collectedEnoughData = false;
            boolean containOtherDim = false;
            while (resultSet.next()) {
                if (collectedEnoughData) {
                    // 已收集够数量，检查后续行的维度值是否都落在已收集的范围内
                    containOtherDim =
                        balGroupAndOrderBy.stream().allMatch(field -> inLimitValues.get(field).contains(extractValue(resultSet, field)));
                    if (containOtherDim) {
                        // 找到即可结束扫描
                        break;
                    }
                } else {
                    // 余额查询还没有查到合适数量的数据
                    preCount = count;
                    count += resultSet.getInt("count");
                    // A group that lands exactly on top counts as the crossing group, not as an
                    // in-limit one.
                    if (count < top) {
                        for (String field : balGroupAndOrderBy) {
                            inLimitValues.get(field).add(resultSet.getLong(field));
                        }
                    } else {
                        // 累计数量达到top的分组
                        collectedEnoughData = true;
                        for (String field : balGroupAndOrderBy) {
                            onLimitValues.get(field).add(resultSet.getLong(field));
                        }
                    }
                }
            }

            if (DebugTrace.enable()) {
                LOGGER.info(String.format("count %s, preCount %s, collectedEnoughData %s, containOtherDim %s", count,
                    preCount, collectedEnoughData, containOtherDim));
            }
            return Triple.of(containOtherDim, new Tuple<>(count, preCount),
                new Tuple<>(inLimitValues, onLimitValues));
        }
    }

    /**
     * Copies the caller's filters into a new list before adding the report-driven exclusions, so
     * the passed array is left unchanged.
     */
    static List<QFilter> addFeatureFilter(QueryParamRpt qpRpt, QFilter[] filters) {
        List<QFilter> filterList = Arrays.stream(filters).collect(Collectors.toList());
        // 全币别时排除币别为-1的分录
        if (qpRpt.getCurType() == CurType.ALL) {
            filterList.add(VOUCHER.currency.toFilter("!=", -1));
        }
        // qty filter if any
        if (qpRpt.isShowSumQty()) {
            filterList.add(VOUCHER.unit.toFilter("!=", -1));
        }
        return filterList;
    }

    /**
     * Wraps the checked SQLException so the read can be used inside the allMatch lambda in
     * parseBalRS; a failed read is logged and rethrown as a system-error business exception.
     */
    static long extractValue(ResultSet rs, String fieldName) {
        try {
            return rs.getLong(fieldName);
        } catch (SQLException e) {
            LOGGER.error(e);
            throw new KDBizException(GLErrorCode.SYS_ERR);
        }
    }

    /**
     * Splits the enhanced voucher filters into balance-table filters and filters still to be
     * applied to vouchers. The Boolean is true when any property falls outside the known cases,
     * and query then skips the balance path.
     */
    static Triple<Boolean, List<QFilter>, List<QFilter>> tryTransferToBalAndExtVchFilters(List<QFilter> vchFilters) {
        List<QFilter> vchExtFilters = new ArrayList<>();
        List<QFilter> balFilters = new ArrayList<>();
        Set<String> vchComAssistKeys = ComAssistTable.getMaxCommonAssistKeys().stream()
            .map(k -> "entries." + k).collect(Collectors.toSet());
        boolean existCustomFilter = false;
        for (QFilter filter : vchFilters) {
            String property = filter.getProperty();
            switch (property) {
                case "org":
                case "booktype":
                case "period":
                case "entries.measureunit":
                case "entries.currency":
                    // 可过滤的字段
                    balFilters.add(new QFilter(VCH_2_BAL.get(property), filter.getCP(), filter.getValue()));
                    break;
                // Balance rows are keyed by account master id, so the balance side filters on
                // master ids. The original account filter also stays on the voucher side to keep
                // only the requested account ids.
                case "entries.account":
                    // 余额表按科目主数据id过滤
                    balFilters.add(convertAcctF(filter));
                    vchExtFilters.add(filter);
                    break;
                case "entries.eorg":
                case "entries.eperiod":
                    // 忽略分录组织、分录期间
                    break;
                // Bill status has no balance column here, so it only narrows the voucher query.
                case "billstatus":
                    vchExtFilters.add(filter);
                    break;
                default:
                    // Assist filters arrive as entries.<key>; the part after the dot is the
                    // balance column name.
                    if (vchComAssistKeys.contains(property)) {
                        balFilters.add(new QFilter(property.split("\\.")[1], filter.getCP(), filter.getValue()));
                    } else {
                        // 其他字段，认为是自定义字段
                        existCustomFilter = true;
                    }
                    break;
            }
        }
        return Triple.of(existCustomFilter, balFilters, vchExtFilters);
    }

    /**
     * Builds one in filter per balance dimension from the collected value sets, mapping each name
     * back through BAL_2_VCH or adding an entries. prefix. It then adds the extra voucher filters
     * and runs the voucher query limited to top rows, in the given order or unordered when orderBy
     * is null.
     */
    static DataSet doExtVoucherQuery(String selectFields, QFilter[] extVchFilters, String orderBy, int top,
        Map<String, Set<Long>> balDimValues) {
        List<QFilter> vchExtFilters = new LinkedList<>();
        balDimValues.forEach(
            (balField, ids) -> vchExtFilters.add(new QFilter(BAL_2_VCH.getOrDefault(balField, "entries." + balField), "in", ids)));
        vchExtFilters.addAll(Arrays.asList(extVchFilters));
        LOGGER.info("do extra voucher query: " + formatFilterAsString(vchExtFilters.stream()));
        return VoucherQueryUtils.queryDataSet(selectFields, vchExtFilters.toArray(new QFilter[0]), orderBy, top);
    }

    /**
     * Loads from the account view cache the accounts that match the original comparison on id, and
     * turns their masterid values into an in filter on the balance account field.
     */
    static QFilter convertAcctF(QFilter vchAcctF) {
        QFilter idF = new QFilter("id", vchAcctF.getCP(), vchAcctF.getValue());
        List<Long> mids = BusinessDataServiceHelper.loadFromCache("bd_accountview", "masterid", idF.toArray())
            .values().stream().map(acct -> acct.getLong("masterid")).collect(Collectors.toList());
        return new QFilter("account", "in", mids);
    }

    /**
     * Produces the select, where, group by and order by fragments for the balance count query. The
     * passed filters are changed in place: they are renamed to database columns and may be
     * replaced.
     */
    static String[] getParamForCountQuery(List<QFilter> filtersForBalance, UnmodifiableList<String> balOrderBy) {
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType("gl_balance");
        // 存在空条件时，整体条件置为恒假
        List<QFilter> emptyFilters = new LinkedList<>();
        for (QFilter filter : filtersForBalance) {
            // A filter whose text contains () is taken as an empty value list. Because all filters
            // are joined with and, one such filter means no row can match, so these filters are
            // dropped and 1!=1 is added.
            if (filter.toString().contains("()")) {
                emptyFilters.add(filter);
                LOGGER.warn("caught empty filter " + filter);
            }
            // 替换数据库字段
            String dbFieldName = balanceEntityType.getProperty(filter.getProperty()).getAlias();
            filter.__setProperty(dbFieldName);
        }
        if (!emptyFilters.isEmpty()) {
            filtersForBalance.removeAll(emptyFilters);
            filtersForBalance.add(QFilter.of("1!=1"));
        }
        String filter = filtersForBalance.stream().map(QFilter::toString).collect(Collectors.joining(" and "));

        String groupBy = balOrderBy.stream().map(balanceEntityType::getProperty)
            .map(DynamicProperty::getAlias).collect(Collectors.joining(", "));
        // Each column is aliased with its balance key, which is the name parseBalRS and
        // extractValue read back with getLong.
        String select = balOrderBy.stream().map(key -> balanceEntityType.getProperty(key).getAlias() + " " + key)
            .collect(Collectors.joining(", "));
        String balSqlOrderBy = String.join(", ", balOrderBy);
        return new String[] {select, filter, groupBy, balSqlOrderBy};
    }

    /**
     * Renders filters for logging, joined with " | ". Null entries print as null, and text longer
     * than FILTER_LEN_LIMIT is cut: a 620-character filter keeps 500 characters plus --ignore 120
     * chars --.
     */
    static String formatFilterAsString(Stream<QFilter> filterStream) {
        return StringUtils.join(
            filterStream.map(x -> {
                if (null == x) {
                    return "null";
                }
                String fullString = x.toString();
                if (fullString.length() <= FILTER_LEN_LIMIT) {
                    return fullString;
                } else {
                    return fullString.substring(0, FILTER_LEN_LIMIT)
                        + String.format("--ignore %s chars -- ", fullString.length() - FILTER_LEN_LIMIT);
                }
            }).collect(Collectors.toList()),
            " | ");
    }

    static final int FILTER_LEN_LIMIT = 500;

    public static Tuple<DataSet, Integer> query(QueryParamRpt qpRpt, String selectFields, QFilter[] filters, int top) {
        List<QFilter> filterList = addFeatureFilter(qpRpt, filters);
        QFilter[] originalFilters = filterList.toArray(new QFilter[0]);
        if (DebugTrace.enable()) {
            LOGGER.info("original filters: " + formatFilterAsString(Arrays.stream(originalFilters)));
        }
        // The enhanced filters feed the split below; the direct voucher query still uses the
        // unenhanced originalFilters.
        List<QFilter> vchFilters = Arrays.stream(VoucherQueryUtils.enhanceFilters(originalFilters, true)).collect(Collectors.toList());
        if (DebugTrace.enable()) {
            LOGGER.info("after enhance: " + formatFilterAsString(vchFilters.stream()));
        }
        Triple<Boolean, List<QFilter>, List<QFilter>> balAndExtVchFilters = tryTransferToBalAndExtVchFilters(vchFilters);
        Boolean existCustomFilter = balAndExtVchFilters.getLeft();
        List<QFilter> balDimFilters = balAndExtVchFilters.getMiddle();
        List<QFilter> extraFilters = balAndExtVchFilters.getRight();
        if (DebugTrace.enable()) {
            LOGGER.info("parsed balance filter: " + formatFilterAsString(balDimFilters.stream()));
            LOGGER.info("extra voucher filter: " + formatFilterAsString(extraFilters.stream()));
        }
        OrderByHelper helper = new OrderByHelper(balDimFilters);
        // 凭证查询字段排序
        UnmodifiableList<String> balGroupAndOrderBy = helper.balGroupAndOrderBy;
        UnmodifiableList<String> vchGroupAndOrderBy = helper.vchGroupAndOrderBy;


        if (existCustomFilter) {
            // 包含自定义字段条件，直接进行凭证查询
            DataSet vchDs = VoucherQueryUtils.queryDataSet(selectFields, originalFilters, String.join(", ", vchGroupAndOrderBy), top);
            // Counts a copy so that vchDs itself can be returned; the count is taken on the first
            // column of the row meta.
            int count = vchDs.copy().count(vchDs.getRowMeta().getFields()[0].getAlias(), false);
            return new Tuple<>(vchDs, count);
        } else {
            String[] params = getParamForCountQuery(balDimFilters, balGroupAndOrderBy);
            // fcount is summed per group, and BalGrpCountRSH reads the groups in the order given
            // here, through DB.query on the fi route.
            String sql = String.format("select sum(fcount) count, %s from t_gl_balance where %s group by %s order by %s",
                params[0], params[1], params[2], params[3]);
            return DB.query(new DBRoute("fi"), sql, new BalGrpCountRSH(balGroupAndOrderBy, vchGroupAndOrderBy, top, selectFields, extraFilters));
        }
    }

}
