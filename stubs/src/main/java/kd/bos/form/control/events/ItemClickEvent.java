// Stand-in for the host platform: ItemClickEvent, written from its callers.
package kd.bos.form.control.events;

public class ItemClickEvent {
}
