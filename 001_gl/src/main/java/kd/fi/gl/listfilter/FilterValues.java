/*
 * Reads one filter entry map whose slots each hold a list. It takes the first "FieldName" and the
 * first "Compare" element as strings and the "Value" list as it is, and gives "" when the field or
 * compare slot is missing or empty. The entry map is kept, so updateValue and removeId change the
 * caller's map directly.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterValues {

    private final static String FIELD_NAME = "FieldName";
    private final static String VALUE = "Value";
    private final static String COMPARE = "Compare";
    private final static String Id = "Id";

    private final Map<String, List<Object>> filterValuesMap;
    private final String fieldName;
    private final String compareType;
    private final List<Object> values;

    public FilterValues(Map<String, List<Object>> filterValuesMap){
        this.filterValuesMap = filterValuesMap;
        List<Object> fieldNames = filterValuesMap.get(FIELD_NAME);
        this.fieldName = fieldNames == null || fieldNames.isEmpty() ? "" : fieldNames.get(0).toString();
        List<Object> compreTypes = filterValuesMap.get(COMPARE);
        this.compareType = compreTypes == null || compreTypes.isEmpty() ? "" : compreTypes.get(0).toString();
        // When "Value" is absent, a new empty list is used but not stored in the map; updateValue
        // is what puts it there.
        this.values = filterValuesMap.getOrDefault(VALUE, new ArrayList<>());
    }

    public String getFieldName(){
        return this.fieldName;
    }

    public String getCompareType(){
        return this.compareType;
    }

    public List<Object> getValues(){
        return this.values;
    }

    public void updateValue(){
        this.filterValuesMap.put(VALUE, this.values);
    }

    /**
     * True only for exactly one value that is not the empty string, e.g. ["5"], but not [""] or
     * ["5","6"].
     */
    public boolean isValueSingle(){
        return this.values.size() == 1 && !"".equals(this.values.get(0));
    }

    /**
     * True when the first value prints as the empty string; an empty list gives false.
     */
    public boolean unlimitedValue(){
        return !values.isEmpty() && "".equalsIgnoreCase(values.get(0).toString());
    }

    public void removeId(){
        this.filterValuesMap.remove(Id);
    }
}
