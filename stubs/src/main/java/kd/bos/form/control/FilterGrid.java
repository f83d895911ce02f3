// Stand-in for the host platform: FilterGrid, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** A grid where a filter condition is entered. */
public class FilterGrid extends Control {
    /** The condition the grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();
        public FilterCondition getFilterCondition() { return filterCondition; }
        public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
    }
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    public FilterGridState getFilterGridState() { return filterGridState; }
    public void SetValue(FilterCondition condition) { filterGridState.setFilterCondition(condition); }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setFilterFieldKeys(List<String> filterFieldKeys) { this.filterFieldKeys = filterFieldKeys; }
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) { beforeF7SelectListeners.add(l); }
    public List<String> getFilterFieldKeys() { return filterFieldKeys; }
    /** The host's part: a lookup of a field is about to open from the grid; the listeners narrow it. */
    public kd.bos.form.field.events.BeforeFilterF7SelectEvent beforeF7Select(String fieldName, String refEntityId) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (BeforeFilterF7SelectListener l : beforeF7SelectListeners) l.beforeF7Select(e);
        return e;
    }
}
