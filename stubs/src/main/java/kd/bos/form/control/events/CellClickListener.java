// Stand-in for the host platform: CellClickListener, written from its callers.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) { }
    default void cellDoubleClick(CellClickEvent evt) { }
}
