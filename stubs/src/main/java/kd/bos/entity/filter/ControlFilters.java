// Stand-in for the host platform: ControlFilters, written from its callers.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The filters of a list's controls, by field name. */
public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();
    public Map<String, ControlFilter> getFilters() { return filters; }
    /** The values of a field's filter (none when it has no filter). */
    public List<Object> getFilter(String fieldName) { ControlFilter f = filters.get(fieldName); return f == null ? new java.util.ArrayList<>() : f.getValue(); }
    public void setFilter(String fieldName, ControlFilter filter) { filters.put(fieldName, filter); }
}
