// Stand-in for the host platform: F7SelectedListRemoveListener, written from its callers.
package kd.bos.list.events;

public class F7SelectedListRemoveListener {
}
