// Stand-in for the host platform: F7SelectedListRemoveEvent, written from its callers.
package kd.bos.list.events;

public class F7SelectedListRemoveEvent {
}
