// Stand-in for the host platform: SetFilterEvent, written from its callers.
package kd.bos.form.events;

public class SetFilterEvent {
}
