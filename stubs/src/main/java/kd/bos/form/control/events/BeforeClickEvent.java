// Stand-in for the host platform: BeforeClickEvent, written from its callers.
package kd.bos.form.control.events;

public class BeforeClickEvent {
}
