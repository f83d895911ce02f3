// Stand-in for the host platform: SetFilterEvent, written from its callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) { super(source); this.fieldName = fieldName; if (qFilters != null) this.qFilters = qFilters; }
    public String getFieldName() { return fieldName; }
    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getDataPermQFilters() { return dataPermQFilters; }
    public QFilter getMainOrgQFilter() { return mainOrgQFilter; }
    public void setMainOrgQFilter(QFilter mainOrgQFilter) { this.mainOrgQFilter = mainOrgQFilter; }
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(dataPermQFilters);
        if (mainOrgQFilter != null) all.add(mainOrgQFilter);
        return all;
    }
    public void addCustomQFilter(QFilter filter) { qFilters.add(filter); }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public String getOrderBy() { return orderBy; }
}
