// Stand-in for the host platform: SelectRowsEventListener, written from its callers.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) { }
}
