/*
 * Serves the first page of the voucher list in two phases: a primary-key query yields voucher ids,
 * and those ids are fed in batches into id-filtered voucher queries until the requested row limit
 * is filled. A nested wrapper holds the ORM, the select list and a shrinking remaining-row limit,
 * and both the batch loop and each batch query read that limit. Collected rows pass through a
 * result builder. They then become the returned collection, with summary results attached through
 * setQueryResult.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper;
import kd.fi.bd.util.iterators.impl.ConvertibleBufferedIterator;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.formplugin.voucher.list.IPkQuery;
import kd.fi.gl.formplugin.voucher.list.IVoucherQuery;
import kd.fi.gl.formplugin.voucher.list.RowsResult;
import kd.fi.gl.formplugin.voucher.list.VoucherRowsResultBuilder;

/**
 * 首次进入凭证列表的查询
 */
public class VoucherFirstPageQuery extends VoucherSqlQuery implements IVoucherQuery {
    /**
     * Passed to setQueryResult as the data count in place of a counted total, so the pk query is
     * never asked for its size.
     */
    private static final int DEFAULT_DATA_COUNT = 100000;
    /**
     * Upper bound on the ids placed in one in-filter; the real batch size is the smaller of this
     * and the remaining limit.
     */
    private static final int IDQUERY_BATCH_SIZE = 1000;

    private IPkQuery pkQuery;

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        // The pk data set is closed by try-with-resources once all batches have been read from its
        // iterator, so that iterator must not escape this block.
        try (DataSet pkDataSet = getPkQuery().query(queryBuilder)) {
            QueryBuilderWrapper queryBuilderWrapper = new QueryBuilderWrapper(queryBuilder);
            //每次从pk查询结果中取IDQUERY_BATCH_SIZE个id作为in筛选条件
            int batchSize = Math.min(queryBuilderWrapper.getTempLimit(), IDQUERY_BATCH_SIZE);
            ArrayBufferContextWrapper<Row, Long> bufferContextWrapper = new ArrayBufferContextWrapper(
                    new Long[batchSize], true);
            // Turns each pk row into its id, so each buffered batch comes out as a Long array.
            bufferContextWrapper.setFormatConvertFunc((sequence, row) -> {
                return row.getLong("id");
            });
            ConvertibleBufferedIterator<Row, Long> bufferedIterator = new ConvertibleBufferedIterator<>(
                    pkDataSet.iterator(), bufferContextWrapper);
            VoucherRowsResultBuilder voucherRowsResultBuilder = new VoucherRowsResultBuilder(queryBuilder);
            RowMeta rowMeta = null;
            // With no ids, a query with an empty id list is still run, only to obtain the row
            // metadata, so the returned collection has its columns even though it holds no rows.
            if (!bufferedIterator.hasNext()) {
                try (DataSet voucherDataSet = queryVoucher(queryBuilderWrapper, new Long[0])) {
                    rowMeta = voucherDataSet.getRowMeta();
                }
            } else {
                // Stops when ids run out or the limit is filled. Example: a limit of 2500 gives
                // batches of 1000 ids; if the first batch returns 1000 rows, the remaining limit
                // drops to 1500 and the next batch is queried with that cap.
                while (bufferedIterator.hasNext() && queryBuilderWrapper.getTempLimit() > 0) {
                    Long[] ids = bufferedIterator.next();
                    try (DataSet voucherDataSet2 = queryVoucher(queryBuilderWrapper, ids)) {
                        rowMeta = voucherDataSet2.getRowMeta();
                        for (Row r : voucherDataSet2) {
                            // Rows are persisted because they are used after the batch data set
                            // has been closed.
                            voucherRowsResultBuilder.addRow(RowUtil.persist(r));
                        }
                        // The remaining limit is recomputed from the total collected so far rather
                        // than decremented per batch.
                        queryBuilderWrapper.setTempLimit(queryBuilder.getLimit() - voucherRowsResultBuilder.getRowCount());
                    }
                }
            }
            RowsResult rowsResult = voucherRowsResultBuilder.build();
            DynamicObjectCollection col = getDynamicCollection(rowsResult.getDealRows(),
                    null, rowMeta, queryBuilder);
            setQueryResult(col, DEFAULT_DATA_COUNT, 0, queryBuilder, rowsResult.getSummaryResults());
            return col;
        }
    }

    /**
     * Runs one batch query through the sharding helper for the gl_voucher table. The original list
     * filters go only to the helper, while the query itself filters by the given ids, keeps the
     * list order, starts at 0 and is capped at the wrapper's current remaining limit.
     */
    private DataSet queryVoucher(QueryBuilderWrapper queryBuilderWrapper, Long[] ids) {
        return (DataSet) FIXDBShardingHelper.doSharingTableOperation("gl_voucher",
                new QFilterBuilder(queryBuilderWrapper.getQueryBuilder().getFilters()),
                (ctx, hints) -> queryBuilderWrapper
                        .getOrm()
                        .queryDataSet(getClass().getName(),
                                queryBuilderWrapper.getQueryBuilder().getEntityName(),
                                queryBuilderWrapper.getSelect(),
                                new QFilter("id", "in", ids).toArray(),
                                queryBuilderWrapper.getQueryBuilder().getOrderBys(),
                                0,
                                queryBuilderWrapper.getTempLimit(),
                                WithEntityEntryDistinctable.get()));
    }

    /**
     * Holds per-call state for getData: it is created once per call, and its tempLimit starts at
     * the builder's limit and is lowered as rows are collected.
     */
    static class QueryBuilderWrapper {

        private final QueryBuilder queryBuilder;
        private final ORM orm;
        private final String select;
        private int tempLimit;

        QueryBuilderWrapper(QueryBuilder queryBuilder) {
            this.queryBuilder = queryBuilder;
            this.orm = ORM.create();
            // Registers the builder's entity type with the new ORM under the same entity name that
            // queryVoucher later queries.
            this.orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
            this.select = buildSelect(queryBuilder);
            this.tempLimit = queryBuilder.getLimit();
        }

        public QueryBuilder getQueryBuilder() {
            return queryBuilder;
        }

        public ORM getOrm() {
            return orm;
        }

        public String getSelect() {
            return select;
        }

        public int getTempLimit() {
            return tempLimit;
        }

        public void setTempLimit(int tempLimit) {
            this.tempLimit = tempLimit;
        }

        /**
         * Builds the select string as the union of the select fields and the lowercased field part
         * of each order-by item, so sort columns are always selected. For example, selects
         * id,billno with order bizdate desc give the set id, billno, bizdate. The HashSet drops
         * duplicates but does not keep field order.
         */
        private String buildSelect(QueryBuilder queryBuilder) {
            Set<String> selectFieldSet = new HashSet<>(16);
            selectFieldSet.addAll(Arrays.asList(queryBuilder.getSelectFields().split(",")));
            String orderByStr = queryBuilder.getOrderBys();
            if (StringUtils.isNotBlank(orderByStr)) {
                String[] tempStrs = orderByStr.trim().split(",");
                for (String temp : tempStrs) {
                    selectFieldSet.add(temp.trim().split(" ")[0].toLowerCase());
                }
            }
            StringBuilder selectFields = new StringBuilder();
            for (String field : selectFieldSet) {
                selectFields.append(field).append(",");
            }
            // 去掉末尾多余的逗号
            return selectFields.substring(0, selectFields.length() - 1);
        }

    }


    /**
     * Must be set before getData, which calls getPkQuery() to run the id query.
     */
    public void setPkQuery(IPkQuery pkQuery) {
        this.pkQuery = pkQuery;
    }

    @Override
    public IPkQuery getPkQuery() {
        return pkQuery;
    }
    
}
