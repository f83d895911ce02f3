/*
 * Loads one page of distinct voucher ids for a QueryBuilder, run through the sharding helper over
 * gl_voucher tables and ordered only by the header part of the builder's order-by.
 */
package kd.fi.gl.formplugin.voucher.list;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;

public class VoucherPkQuery implements IPkQuery {

    @Override
    public DataSet query(QueryBuilder queryBuilder) {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        // item1 holds the header ordering; entry ordering is not applied to this id query.
        String orderBy = VoucherQueryUtils.splitHeadAndEntryOrder(queryBuilder.getOrderBys()).item1;

        // The builder's filters go both to the sharding helper and into the query itself. The
        // lambda uses neither ctx nor hints, and start and limit page the id result.
        DataSet dataSet = FIXDBShardingHelper.doSharingTableOperation(
                "gl_voucher",
                new QFilterBuilder(queryBuilder.getFilters()),
                (ctx,
                 hints) -> orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), "id", queryBuilder.getFilters(),
                        orderBy, queryBuilder.getStart(), queryBuilder.getLimit(),
                        WithEntityEntryDistinctable.get()));

        return dataSet;
    }
}
