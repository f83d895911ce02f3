// Stand-in for the host platform: AfterBindDataEvent, written from its callers.
package kd.bos.form.events;

public class AfterBindDataEvent {
}
