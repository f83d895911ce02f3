// Stand-in for the host platform: ListDataProvider, written from its callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The host's list data provider: queries the list's entity with the query builder's fields,
 * filters and order, a page at a time, and totals its sum fields.
 */
public class ListDataProvider implements IListDataProvider {
    private QueryBuilder queryBuilder = new QueryBuilder();
    private List<ListField> listFields = new ArrayList<>();
    private QueryResult queryResult = new QueryResult();

    @Override public QueryBuilder getQueryBuilder() { return queryBuilder; }
    @Override public void setQueryBuilder(QueryBuilder queryBuilder) { this.queryBuilder = queryBuilder; }
    @Override public List<ListField> getListFields() { return listFields; }
    /** The list's columns: the query reads each of them too (as its key where its field name differs). */
    @Override public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
        String sel = queryBuilder.getSelectFields();
        if (sel == null) return;
        List<String> have = new ArrayList<>();
        for (String f : sel.split(",")) have.add(f.trim());
        for (ListField f : listFields) {
            String col = f.getFieldName().equals(f.getKey()) ? f.getFieldName() : f.getFieldName() + " " + f.getKey();
            if (!have.contains(f.getKey()) && !have.contains(col)) { have.add(col); sel = sel + "," + col; }
        }
        queryBuilder.setSelectFields(sel);
    }
    @Override public EntityType getEntityType() { return queryBuilder.getEntityType(); }
    @Override public void setEntityType(EntityType entityType) { queryBuilder.setEntityType(entityType); }
    public Map<String, DynamicObjectType> getDataEntityTypes() {
        Map<String, DynamicObjectType> m = new HashMap<>();
        if (getEntityType() != null) m.put(getEntityType().getName(), getEntityType());
        return m;
    }
    public List<ListField> getVisibleSelectFieldList() { return queryBuilder.getVisibleSelectFieldList(); }
    /** The list's filters; setting them replaces the query builder's. */
    public List<QFilter> getQFilters() { return new ArrayList<>(java.util.Arrays.asList(queryBuilder.getFilters())); }
    public void setQFilters(List<QFilter> filters) { queryBuilder.setFilters(filters == null ? null : filters.toArray(new QFilter[0])); }
    /** Whether the list must be read by plain SQL; the stand-in never forces it. */
    public boolean isForceSqlQuery() { return false; }
    protected void initContext(int start, int limit) { queryBuilder.setStart(start); queryBuilder.setLimit(limit); }

    @Override public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        QueryBuilder qb = getQueryBuilder();
        DynamicObjectCollection all = QueryServiceHelper.query(qb.getEntityName(), qb.getSelectFields(), qb.getFilters(), qb.getOrderBys());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size() && i - start < limit; i++) page.add(all.get(i));
        queryResult = new QueryResult();
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }
    @Override public int getRealCount() {
        QueryBuilder qb = getQueryBuilder();
        return QueryServiceHelper.query(qb.getEntityName(), qb.getSelectFields(), qb.getFilters()).size();
    }
    @Override public int getBillDataCount() {
        QueryBuilder qb = getQueryBuilder();
        return QueryServiceHelper.query(qb.getEntityName(), "id", qb.getFilters()).stream().map(r -> r.get("id")).distinct().toArray().length;
    }
    @Override public List<SummaryResult> getSummaryResults() { return SumQuery.getSummaryResults(getQueryBuilder()); }
    @Override public QueryResult getQueryResult() { return queryResult; }
}
