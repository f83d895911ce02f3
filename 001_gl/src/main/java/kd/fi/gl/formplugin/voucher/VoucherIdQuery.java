/*
 * Voucher list query that pages by id before it reads any columns. getData reads every matching id
 * in sort order and slices the page from the builder's start and limit. It then queries the
 * selected and sort fields for those ids only. The rows pass through getRowsResult for summaries
 * and getDynamicCollection for data objects, and setQueryResult stores collection, count and
 * summaries in the result that getQueryResult returns. ics writes values to the distributed
 * gl_voucherlist cache for subclasses.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.formplugin.voucher.list.RowsResult;
import kd.fi.gl.formplugin.voucher.list.VoucherRowsResultBuilder;

/**
 * 凭证列表查询：先按过滤、排序和分页取出本页凭证id，再按id取列表字段。
 * 子类复用行的汇总（getRowsResult）、行转数据包（getDynamicCollection）和结果登记（setQueryResult）。
 */
public class VoucherIdQuery implements IQuery {

    /** 列表计数等的共享缓存：按键存一组值 */
    protected interface ListCountCache {
        void cacheData(String key, Map<String, String> values);
    }

    /**
     * Each value is stored under the key, an underscore and the value's own name, so key "c1" with
     * name "total" is stored as "c1_total".
     */
    protected final ListCountCache ics = (key, values) -> values.forEach(
            (k, v) -> CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("gl_voucherlist").put(key + "_" + k, v));

    /**
     * There is one result per query instance, and each getData call overwrites it.
     */
    private final QueryResult queryResult = new QueryResult();
    protected Map<String, DynamicObjectType> dataEntityTypes;

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        String orderBys = queryBuilder.getOrderBys();
        // The LinkedHashSet keeps the sort order and drops any repeated id, keeping its first
        // position.
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet idSet = orm.queryDataSet(getClass().getName(), queryBuilder.getEntityName(), "id",
                queryBuilder.getFilters(), orderBys, -1)) {
            for (Row row : idSet) {
                ids.add(row.get("id"));
            }
        }
        // The total is the number of distinct ids across all pages.
        int total = ids.size();
        List<Object> pageIds = new ArrayList<>(ids);
        // Start is clamped to [0, total], and a limit of 0 or less means the rest; with total 45,
        // start 40 and limit 20, end is min(45, 60) = 45, so ids 40 to 44 are taken.
        int start = Math.min(Math.max(queryBuilder.getStart(), 0), total);
        int end = queryBuilder.getLimit() > 0 ? Math.min(total, start + queryBuilder.getLimit()) : total;
        pageIds = pageIds.subList(start, end);

        // Selected fields are deduplicated and keep their order.
        Set<String> selects = new LinkedHashSet<>();
        for (String field : queryBuilder.getSelectFields().split(",")) {
            selects.add(field.trim());
        }
        if (StringUtils.isNotBlank(orderBys)) {
            // Each sort field's text before the first space is lowercased and added, so "billno
            // desc" adds billno and every sort column is present in the page rows.
            for (String order : orderBys.trim().split(",")) {
                selects.add(order.trim().split(" ")[0].toLowerCase());
            }
        }
        // The page query sorts again because an in filter alone does not keep the order of
        // pageIds.
        try (DataSet ds = orm.queryDataSet(getClass().getName(), queryBuilder.getEntityName(), String.join(",", selects),
                new QFilter("id", "in", pageIds).toArray(), orderBys)) {
            RowsResult rowsResult = getRowsResult(ds, queryBuilder);
            DynamicObjectCollection col = getDynamicCollection(rowsResult.getDealRows(), null, ds.getRowMeta(), queryBuilder);
            setQueryResult(col, total, rowsResult.getBillDataCount(), queryBuilder, rowsResult.getSummaryResults());
            return col;
        }
    }

    /**
     * 逐行汇总（单据数、合计字段、序号）
     */
    protected RowsResult getRowsResult(DataSet dataSet, QueryBuilder queryBuilder) {
        // Each row is persisted with RowUtil.persist so it can still be used after the DataSet is
        // read and closed.
        VoucherRowsResultBuilder builder = new VoucherRowsResultBuilder(queryBuilder);
        for (Row row : dataSet) {
            builder.addRow(RowUtil.persist(row));
        }
        return builder.build();
    }

    /**
     * @param type 返回的数据包类型；null 时取查询的返回类型，再没有就按实体名新建
     */
    protected DynamicObjectCollection getDynamicCollection(List<Row> rows, DynamicObjectType type, RowMeta rowMeta,
            QueryBuilder queryBuilder) {
        if (type == null) {
            type = queryBuilder.getReturnEntityType() != null ? queryBuilder.getReturnEntityType()
                    : new DynamicObjectType(queryBuilder.getEntityName());
        }
        String seqField = queryBuilder.getSeqField();
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Row row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (String name : rowMeta.getFieldNames()) {
                Object value = row.get(name);
                // Property lookup uses the query's entity type, not the returned type; with no
                // entity type, no column is expanded.
                Object prop = queryBuilder.getEntityType() == null ? null : queryBuilder.getEntityType().getProperties().get(name);
                // Only a non-null raw value in a complex property is replaced, by the object of
                // that property's type loaded from cache; values that are already DynamicObject
                // are kept as is.
                if (value != null && !(value instanceof DynamicObject) && prop instanceof IComplexProperty) {
                    // 基础资料列取其数据包
                    value = BusinessDataServiceHelper.loadSingleFromCache(value, ((IComplexProperty) prop).getComplexType().getName());
                }
                obj.set(name, value);
            }
            // When the builder names a sequence field, its value is copied from the row after the
            // meta fields.
            if (StringUtils.isNotBlank(seqField)) {
                obj.set(seqField, row.get(seqField));
            }
            col.add(obj);
        }
        return col;
    }

    /**
     * @param dataCount 列表显示的总行数
     * @param billDataCount 本页的单据数
     */
    protected void setQueryResult(DynamicObjectCollection collection, int dataCount, int billDataCount,
            QueryBuilder queryBuilder, List<SummaryResult> summaryResults) {
        queryResult.setCollection(collection);
        // The reported count is the larger of the two, so 45 ids with 50 bills reports 50.
        queryResult.setDataCount(Math.max(dataCount, billDataCount));
        queryResult.setSummaryResults(summaryResults);
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }

    @Override
    public void setDataEntityTypes(Map<String, DynamicObjectType> dataEntityTypes) {
        // The types are kept for subclasses; getData here does not read them.
        this.dataEntityTypes = dataEntityTypes;
    }
}
