// Stand-in for the host platform: RowClickEvent, written from its callers.
package kd.bos.form.control.events;

public class RowClickEvent {
}
