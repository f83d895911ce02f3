// Stand-in for the host platform: FilterContainerSearchClickArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) { super(searchClickEvent.getSource()); this.searchClickEvent = searchClickEvent; }
    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return searchClickEvent.getFilterValues(); }
    public Map<String, List<Object>> getCurrentCommonFilter() { return searchClickEvent.getCurrentCommonFilter(); }
    public Object getFilterValue(String fieldName) { return searchClickEvent.getFilterValue(fieldName); }
    public QFilter getQFilter(String fieldName) {
        List<Object> v = getCurrentCommonFilter().get(fieldName);
        return v == null || v.isEmpty() ? null : new QFilter(fieldName, "in", v);
    }
}
