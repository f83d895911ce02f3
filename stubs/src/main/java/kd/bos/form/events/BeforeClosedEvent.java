// Stand-in for the host platform: BeforeClosedEvent, written from its callers.
package kd.bos.form.events;

public class BeforeClosedEvent {
}
