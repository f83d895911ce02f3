// Stand-in for the host platform: BeforeFilterF7SelectEvent, written from its callers.
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent {
}
