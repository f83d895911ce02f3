// Stand-in for the host platform: SortAndFilterEvent, written from its callers.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;
    private boolean sort, filter;
    public SortAndFilterEvent(String columnName) { this.columnName = columnName; }
    public String getColumnName() { return columnName; }
    public void setSort(boolean sort) { this.sort = sort; }
    public boolean isSort() { return sort; }
    public void setFilter(boolean filter) { this.filter = filter; }
    public boolean isFilter() { return filter; }
}
