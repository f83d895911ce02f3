/*
 * Splits a filter-state map into three categories, keyed "customfilter", "schemefilter" and
 * "fastfilter", and wraps each per-field entry map of each category in a FilterValues. The
 * wrappers hold the same entry maps as allFilterValuesMap, so a caller edits values through a
 * wrapper and then calls updateValue to write them back into the original structure. A category
 * that is absent or mapped to null becomes an empty list. The three lists are built once in the
 * constructor, so categories added to the map later are not picked up.
 */
package kd.fi.gl.listfilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FilterContainerValues {
    private static final String SCHEMEFILTER = "schemefilter";
    private static final String CUSTOMFILTER = "customfilter";
    private static final String FASTFILTER = "fastfilter";

    private final Map<String, List<Map<String, List<Object>>>> allFilterValuesMap;
    private final List<FilterValues> customFilterValuesList;
    private final List<FilterValues> schemeFilterValuesList;
    private final List<FilterValues> fastFilterValuesList;

    public FilterContainerValues(Map<String, List<Map<String, List<Object>>>> filterValuesMap){
        this.allFilterValuesMap = filterValuesMap;
        List<Map<String, List<Object>>> customFilterList = filterValuesMap.get(CUSTOMFILTER) == null ? Collections.emptyList() : filterValuesMap.get(CUSTOMFILTER);
        List<Map<String, List<Object>>> schemeFilterList = filterValuesMap.get(SCHEMEFILTER) == null ? Collections.emptyList() : filterValuesMap.get(SCHEMEFILTER);
        List<Map<String, List<Object>>> fastFilterList = filterValuesMap.get(FASTFILTER) == null ? Collections.emptyList() : filterValuesMap.get(FASTFILTER);
        this.customFilterValuesList = customFilterList.stream().map(FilterValues::new).collect(Collectors.toList());
        this.schemeFilterValuesList= schemeFilterList.stream().map(FilterValues::new).collect(Collectors.toList());
        this.fastFilterValuesList = fastFilterList.stream().map(FilterValues::new).collect(Collectors.toList());
    }

    public Map<String, List<Map<String, List<Object>>>> getAllFilterValuesMap(){
        return this.allFilterValuesMap;
    }

    public List<FilterValues> getCustomFilterValuesList(){
        return this.customFilterValuesList;
    }

    public List<FilterValues> getSchemeFilterValuesList(){
        return this.schemeFilterValuesList;
    }

    public List<FilterValues> getFastFilterValuesList(){
        return this.fastFilterValuesList;
    }

    /**
     * Writes each wrapper's current value list back into its own entry map, across all three
     * categories. This is needed after changing a list from getValues when that list was a fresh
     * default rather than one already stored under "Value".
     */
    public void updateValue(){
        for(FilterValues filterValues : this.customFilterValuesList){
            filterValues.updateValue();
        }
        for(FilterValues filterValues : this.schemeFilterValuesList){
            filterValues.updateValue();
        }
        for(FilterValues filterValues : this.fastFilterValuesList){
            filterValues.updateValue();
        }
    }
}
