// Stand-in for the host platform: ControlFilter, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One filter a list control holds: a compare type and its values. */
public class ControlFilter {
    private String compareType, fieldName;
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    private List<Object> value = new ArrayList<>();
    public ControlFilter() { }
    public ControlFilter(String compareType, List<Object> value) { this.compareType = compareType; this.value = value; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public List<Object> getValue() { return value; }
    public void setValue(List<Object> value) { this.value = value; }
}
