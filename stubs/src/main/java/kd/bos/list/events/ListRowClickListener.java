// Stand-in for the host platform: ListRowClickListener, written from its callers.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) { }
    default void listRowDoubleClick(ListRowClickEvent evt) { }
}
