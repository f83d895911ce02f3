// Stand-in for the host platform: ProgressEvent, written from its callers.
package kd.bos.form.control.events;

public class ProgressEvent {
}
