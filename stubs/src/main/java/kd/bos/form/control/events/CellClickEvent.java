// Stand-in for the host platform: CellClickEvent, written from its callers.
package kd.bos.form.control.events;

public class CellClickEvent {
}
