// Stand-in for the host platform: FilterKeyValue, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValue {
    private final String key;
    private final List<Object> value;
    public FilterKeyValue(String key, List<Object> value) { this.key = key; this.value = value == null ? new ArrayList<>() : value; }
    public String getKey() { return key; }
    public List<Object> getValue() { return value; }
}
