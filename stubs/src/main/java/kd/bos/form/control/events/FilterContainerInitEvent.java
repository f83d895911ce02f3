// Stand-in for the host platform: FilterContainerInitEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;
    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) { super(source); this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<>() : commonFilterColumns; }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    public List<FilterColumn> getFastFilterColumns() { return fastFilterColumns; }
}
