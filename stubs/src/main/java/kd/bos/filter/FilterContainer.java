// Stand-in for the host platform: FilterContainer, written from its callers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.ControlContext;

/** The filter panel of a list: its columns, selected values and listeners. */
public class FilterContainer extends Control {
    private final ControlContext context = new ControlContext();
    private MainEntityType entityType;
    private String billFormId;
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Object> selectedValues = new HashMap<>();
    private FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchClickListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> afterSearchClickListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Consumer<java.util.EventObject>> afterBindDataListeners = new ArrayList<>();
    private final List<Consumer<java.util.EventObject>> switchModeListeners = new ArrayList<>();

    public ControlContext getContext() { return context; }
    public MainEntityType getEntityType() { return entityType; }
    public void setEntityType(MainEntityType entityType) { this.entityType = entityType; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public List<Control> getItems() { return items; }
    public Map<String, Object> getSelectedValues() { return selectedValues; }
    public FilterContainerFilterValues getCachedFilterValues() { return cachedFilterValues; }
    public void setCachedFilterValues(FilterContainerFilterValues values) { cachedFilterValues = values; }
    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> l) { initListeners.add(l); }
    public void addSearchClickListener(Consumer<SearchClickEvent> l) { searchClickListeners.add(l); }
    public void addAfterSearchClickListener(Consumer<SearchClickEvent> l) { afterSearchClickListeners.add(l); }
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener l) { beforeF7SelectListeners.add(l); }
    public void addAfterBindDataListener(Consumer<java.util.EventObject> l) { afterBindDataListeners.add(l); }
    public void addSwitchModeListener(Consumer<java.util.EventObject> l) { switchModeListeners.add(l); }
    /** Initialises the filter columns: the init listeners get them. */
    public FilterContainerInitEvent init(List<kd.bos.filter.FilterColumn> columns) {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, columns);
        for (Consumer<FilterContainerInitEvent> l : initListeners) l.accept(e);
        return e;
    }
    /** A search with these filter values: search click, then after search click listeners. */
    public SearchClickEvent search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        SearchClickEvent e = new SearchClickEvent(this, filterValues);
        for (Consumer<SearchClickEvent> l : searchClickListeners) l.accept(e);
        for (Consumer<SearchClickEvent> l : afterSearchClickListeners) l.accept(e);
        return e;
    }
}
