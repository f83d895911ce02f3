/*
 * Runs the balance summary as direct SQL on the balance table and builds voucher queries from the
 * summarised dimension values. Each balance-dimension filter has its property renamed to the
 * database column taken from the gl_balance metadata. The summary then sums fcount grouped by the
 * dimension columns and orders by the dimension keys, which serve as the column aliases.
 * Subclasses read each summary row by those same key names, along with the COUNT column.
 * doExtVoucherQuery turns sets of dimension ids back into voucher filters and appends the extra
 * filters.
 */
package kd.fi.gl.voucher.dimquery;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountSchema;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.dimquery.vdf.VDFFactory;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

public abstract class SLDimVchQuery<R> extends AbstractDimVchQuery<R> {


    protected static final VoucherSchema VOUCHER = VoucherSchema.instance;
    protected static final AccountSchema ACCOUNT = new AccountSchema();
    private final static Log LOGGER = LogFactory.getLog(SLDimVchQuery.class);
    /**
     * This matches the alias given to the summed fcount column in the summary SQL.
     */
    protected final static String COUNT = "count";

    public SLDimVchQuery(VchDimFilterService.VDFContext context) {
        super(context);
    }

    /**
     * 凭证维度转余额维度后查询
     * 如 <period, account, currency, orgid> 转 <currency, orgid> 进行分组排序后求出总数
     */
    @Override
    protected DataSet doBalDimSummaryQuery(List<QFilter> balDimFilters, List<String> balQueryDims) {
        String[] params = getParamForCountQuery(balDimFilters, balQueryDims);
        // The four parameters fill, in order, the select list, the where clause, the group by and
        // the order by.
        String sql = String.format("select sum(fcount) count, %s from t_gl_balance where %s group by %s order by %s", params[0], params[1], params[2], params[3]);
        LOGGER.info("balSumSql: " + sql);
        return DB.query(new DBRoute("fi"), sql, rs -> {
            // The DataSet is copied inside the handler, while the result set is still open.
            return Algo.create("DimVchQueryHelper#doCountQuery").createDataSet(rs).copy();
        });
    }

    /**
     * 组装获取凭证数目所需的参数
     */
    String[] getParamForCountQuery(List<QFilter> filtersForBalance, List<String> balDimProps) {
        // text_/ id_ 转换
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType("gl_balance");

        List<QFilter> emptyFilters = new LinkedList<>();
        for (QFilter filter : filtersForBalance) {
            // A filter whose text contains "()" is treated as empty. It is still renamed below and
            // is removed after the loop.
            if (filter.toString().contains("()")) {
                emptyFilters.add(filter);
                LOGGER.warn("caught empty filter " + filter);
            }
            String dbFieldName = balanceEntityType.getProperty(filter.getProperty()).getAlias();
            // The property is replaced in place, so this call changes the caller's filter objects
            // as well as its list.
            filter.__setProperty(dbFieldName);
        }

        if (!emptyFilters.isEmpty()) {
            // Empty filters are replaced by a single always-false condition, so the summary
            // returns no rows.
            filtersForBalance.removeAll(emptyFilters);
            // 加个永假条件
            filtersForBalance.add(QFilter.of("1!=1"));
        }

        String filter = filtersForBalance.stream().map(QFilter::toString).collect(Collectors.joining(" and "));

        String groupBy = balDimProps.stream().map(balanceEntityType::getProperty).map(DynamicProperty::getAlias).collect(Collectors.joining(", "));

        // Each column is aliased by its key, so a key k with alias a gives "a k". Rows can then be
        // read by key, and the order by clause can name the keys.
        String select = balDimProps.stream().map(key -> balanceEntityType.getProperty(key).getAlias() + " " + key).collect(Collectors.joining(", "));

        String balSqlOrderBy = String.join(", ", balDimProps);


        return new String[]{select, filter, groupBy, balSqlOrderBy};
    }


    /**
     * 根据余额分组条件查凭证，同时带有额外的过滤条件
     *
     * @param balDimValues 根据余额分组数据得到的凭证维度值得过滤条件
     * @param extVchFilters 非余额维度的原始过滤条件
     */
    protected DataSet doExtVoucherQuery(String selectFields, QFilter[] extVchFilters, String orderBy, int top, Map<String, Set<Long>> balDimValues) {
        List<QFilter> vchExtFilters = new LinkedList<>();

        balDimValues.forEach((balField, ids) -> {
            // Each balance dimension's id set becomes a voucher filter built by the service found
            // for that dimension.
            vchExtFilters.add(VDFFactory.getVDFServiceByBalDim(balField).getVchDimFilter(getContext(), ids));
        });

        vchExtFilters.addAll(Arrays.asList(extVchFilters));
        LOGGER.info("do extra voucher query: " + GLUtil.formatFilterAsString(vchExtFilters.stream()));

        // The caller's orderBy and top are passed straight to the voucher query.
        return VoucherQueryUtils.queryDataSet(selectFields, vchExtFilters.toArray(new QFilter[0]), orderBy, top);
    }

}
