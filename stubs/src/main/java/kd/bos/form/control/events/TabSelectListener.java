// Stand-in for the host platform: TabSelectListener, written from its callers.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
