// Stand-in for the host platform: FilterContainerInitEvent, written from its callers.
package kd.bos.form.control.events;

public class FilterContainerInitEvent {
}
