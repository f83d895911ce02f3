// Stand-in for the host platform: QueryBuilder, written from its callers.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

/** What a list query is built from: entity, fields, filters, order and page. */
public class QueryBuilder {
    private EntityType entityType;
    private DynamicObjectType returnEntityType;
    private String selectFields = "id", orderBys, seqField;
    private QFilter[] filters = new QFilter[0];
    private int start, limit = Integer.MAX_VALUE, maxReturnData = 100000;
    private boolean selectedAllRows, mergeRow;
    private List<ListField> sumFields = new ArrayList<>(), pkFields = new ArrayList<>(), decimalFields = new ArrayList<>(), visibleSelectFieldList = new ArrayList<>();

    public EntityType getEntityType() { return entityType; }
    public void setEntityType(EntityType entityType) { this.entityType = entityType; }
    public String getEntityName() { return entityType == null ? null : entityType.getName(); }
    public DynamicObjectType getReturnEntityType() { return returnEntityType; }
    public void setReturnEntityType(DynamicObjectType returnEntityType) { this.returnEntityType = returnEntityType; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters == null ? new QFilter[0] : filters; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
    public String getSeqField() { return seqField; }
    public void setSeqField(String seqField) { this.seqField = seqField; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public int getMaxReturnData() { return maxReturnData; }
    public boolean isSelectedAllRows() { return selectedAllRows; }
    public void setSelectedAllRows(boolean selectedAllRows) { this.selectedAllRows = selectedAllRows; }
    public boolean isMergeRow() { return mergeRow; }
    public void setMergeRow(boolean mergeRow) { this.mergeRow = mergeRow; }
    public List<ListField> getSumFields() { return sumFields; }
    public List<ListField> getPkFields() { return pkFields; }
    public List<ListField> getDecimalFields() { return decimalFields; }
    public List<ListField> getVisibleSelectFieldList() { return visibleSelectFieldList; }
}
