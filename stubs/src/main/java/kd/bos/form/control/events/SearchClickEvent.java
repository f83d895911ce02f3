// Stand-in for the host platform: SearchClickEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.ListFilterParameter;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) { super(source); this.filterValues = filterValues == null ? new HashMap<>() : filterValues; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
    public ListFilterParameter getFilterParameter() { return filterParameter; }
    /** The common filter: field name to its selected values. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        Map<String, List<Object>> m = new HashMap<>();
        List<Map<String, List<Object>>> common = filterValues.get("customfilter");
        if (common != null) for (Map<String, List<Object>> f : common) {
            List<Object> names = f.get("FieldName");
            if (names != null && !names.isEmpty()) m.put(String.valueOf(names.get(0)), f.get("Value"));
        }
        return m;
    }
    /** The first value of a common filter field. */
    public Object getFilterValue(String fieldName) {
        List<Object> v = getCurrentCommonFilter().get(fieldName);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
