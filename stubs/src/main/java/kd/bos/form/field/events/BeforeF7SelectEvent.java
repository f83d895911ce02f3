// Stand-in for the host platform: BeforeF7SelectEvent, written from its callers.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
