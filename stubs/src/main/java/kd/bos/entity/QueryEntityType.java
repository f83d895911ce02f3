// Stand-in for the host platform: QueryEntityType, written from its callers.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

/** An entity that a list queries as a view (the stand-in queries the store's entity of the same name). */
public class QueryEntityType extends MainEntityType {
    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    /** The rows of the list's query: its filters and order, all rows (the stand-in does not page). */
    public DataSet getQueryDataSet(QueryBuilder queryBuilder, String selectFields, boolean withEntryDistinct) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), getName(), selectFields,
            queryBuilder.getFilters(), queryBuilder.getOrderBys());
    }
}
