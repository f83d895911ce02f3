// Stand-in for the host platform: FilterInfo, written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The filter of a report query: its items by property name, with typed getters. */
public class FilterInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new HashMap<>();
    private Map<String, List<Object>> fastFilter = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final Map<String, List<QFilter>> commFilters = new HashMap<>();
    private Map<String, List<Object>> otherEntryFilter = new HashMap<>();
    private QFilter filter;

    public List<FilterItemInfo> getFilterItems() { return filterItems; }
    /** The items of one property. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> r = new ArrayList<>();
        for (FilterItemInfo i : filterItems) if (propName.equals(i.getPropName())) r.add(i);
        return r;
    }
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) if (propName.equals(i.getPropName())) return i;
        return null;
    }
    public boolean containProp(String propName) { return getFilterItem(propName) != null; }
    /** Sets the value of a property (replacing an item of the same name). */
    public void addFilterItem(String propName, Object value) { addFilterItem(propName, value, "="); }
    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.removeIf(i -> propName.equals(i.getPropName()));
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }
    public Object getValue(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? null : i.getValue(); }
    public String getString(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? null : i.getString(); }
    public boolean getBoolean(String propName) { FilterItemInfo i = getFilterItem(propName); return i != null && i.getBoolean(); }
    public long getLong(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? 0L : i.getLong(); }
    public int getInt(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? 0 : i.getInt(); }
    public BigDecimal getBigDecimal(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? BigDecimal.ZERO : i.getBigDecimal(); }
    public Date getDate(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? null : i.getDate(); }
    public DynamicObject getDynamicObject(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? null : i.getDynamicObject(); }
    public DynamicObjectCollection getDynamicObjectCollection(String propName) { FilterItemInfo i = getFilterItem(propName); return i == null ? null : i.getDynamicObjectCollection(); }

    public List<FilterItemInfo> getFlexFilterItems() { return flexFilterItems; }
    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) { this.flexFilterItems = flexFilterItems; }
    public List<FilterItemInfo> getTableHeadFilterItems() { return tableHeadFilterItems; }
    public Map<String, QFilter> getCommFilter() { return commFilter; }
    public QFilter getCommFilter(String entity) { return commFilter.get(entity); }
    public Map<String, List<QFilter>> getCommFilters() { return commFilters; }
    @SuppressWarnings("rawtypes") public Map getOtherEntryFilter() { return otherEntryFilter; }
    public void setOtherEntryFilter(Map<String, List<Object>> otherEntryFilter) { this.otherEntryFilter = otherEntryFilter; }
    public void setCommFilter(Map<String, QFilter> commFilter) { this.commFilter = commFilter; }
    public void setTableHeadFilterItems(List<FilterItemInfo> tableHeadFilterItems) { this.tableHeadFilterItems = tableHeadFilterItems; }
    public Map<String, List<Object>> getFastFilter() { return fastFilter; }
    public void setFastFilter(Map<String, List<Object>> fastFilter) { this.fastFilter = fastFilter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    /** A copy whose item lists can be changed without changing this one's (the items are shared). */
    @Override public FilterInfo clone() {
        try {
            FilterInfo c = (FilterInfo) super.clone();
            c.filterItems = new ArrayList<>(filterItems);
            c.flexFilterItems = new ArrayList<>(flexFilterItems);
            return c;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }
    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
}
