// Stand-in for the host platform: RowClickEventListener, written from its callers.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) { }
    default void entryRowDoubleClick(RowClickEvent evt) { }
}
