// Stand-in for the host platform: RefreshNodeEvent, written from its callers.
package kd.bos.form.control.events;

public class RefreshNodeEvent {
}
