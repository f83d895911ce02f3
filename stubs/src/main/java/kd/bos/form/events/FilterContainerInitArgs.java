// Stand-in for the host platform: FilterContainerInitArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private FilterContainerInitEvent filterContainerInitEvent;
    public FilterContainerInitArgs(FilterContainerInitEvent event) { super(event.getSource()); this.filterContainerInitEvent = event; }
    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
    public void setFilterContainerInitEvent(FilterContainerInitEvent filterContainerInitEvent) { this.filterContainerInitEvent = filterContainerInitEvent; }
    public List<FilterColumn> getCommonFilterColumns() { return filterContainerInitEvent.getCommonFilterColumns(); }
}
