// Stand-in for the host platform: FilterKeyValueCollection, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values of one filter: key/value pairs such as "FieldName" and "Value". */
public class FilterKeyValueCollection {
    private final List<FilterKeyValue> filterKeyValues = new ArrayList<>();
    public List<FilterKeyValue> getFilterKeyValues() { return filterKeyValues; }
    public void add(FilterKeyValue kv) { filterKeyValues.add(kv); }
}
