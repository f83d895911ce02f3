// Stand-in for the host platform: TabSelectEvent, written from its callers.
package kd.bos.form.control.events;

public class TabSelectEvent {
}
