// Stand-in for the host platform: IListDataProvider, written from its callers.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;

/** What gives a list its rows, counts and totals. */
public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);
    int getRealCount();
    int getBillDataCount();
    List<SummaryResult> getSummaryResults();
    QueryResult getQueryResult();
    QueryBuilder getQueryBuilder();
    void setQueryBuilder(QueryBuilder queryBuilder);
    List<ListField> getListFields();
    void setListFields(List<ListField> listFields);
    EntityType getEntityType();
    void setEntityType(EntityType entityType);
}
