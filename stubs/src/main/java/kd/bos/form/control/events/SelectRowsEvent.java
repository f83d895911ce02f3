// Stand-in for the host platform: SelectRowsEvent, written from its callers.
package kd.bos.form.control.events;

public class SelectRowsEvent {
}
