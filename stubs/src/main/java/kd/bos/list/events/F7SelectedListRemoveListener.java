// Stand-in for the host platform: F7SelectedListRemoveListener, written from its callers.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
