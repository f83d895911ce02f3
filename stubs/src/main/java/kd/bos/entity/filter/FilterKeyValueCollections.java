// Stand-in for the host platform: FilterKeyValueCollections, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values of a group of filters (fast, common or other filters of a filter container). */
public class FilterKeyValueCollections {
    private final String filterKey;
    private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();
    public FilterKeyValueCollections(String filterKey) { this.filterKey = filterKey; }
    public String getFilterKey() { return filterKey; }
    public List<FilterKeyValueCollection> getFilterValueCollection() { return filterValueCollection; }
    public List<Map<String, List<Object>>> createFilterValuesList() {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        for (FilterKeyValueCollection c : filterValueCollection) {
            Map<String, List<Object>> m = new HashMap<>();
            for (FilterKeyValue kv : c.getFilterKeyValues()) m.put(kv.getKey(), kv.getValue());
            list.add(m);
        }
        return list;
    }
}
