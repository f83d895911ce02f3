// Stand-in for the host platform: IQuery, written from its callers.
package kd.bos.entity.list;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list's query of its rows. */
public interface IQuery {
    DynamicObjectCollection getData(QueryBuilder queryBuilder);
    default QueryResult getQueryResult() { return new QueryResult(); }
    default void setDataEntityTypes(Map<String, DynamicObjectType> dataEntityTypes) { }
}
