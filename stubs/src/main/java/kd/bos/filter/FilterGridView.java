// Stand-in for the host platform: FilterGridView, written from its callers.
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private final Map<String, Object> selectedValues = new HashMap<>();
    private FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private final java.util.List<FilterColumn> filterColumns = new java.util.ArrayList<>();
    public java.util.List<FilterColumn> getFilterColumns() { return filterColumns; }
    public Map<String, Object> getSelectedValues() { return selectedValues; }
    public FilterContainerFilterValues getCachedFilterValues() { return cachedFilterValues; }
}
