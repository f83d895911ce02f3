// Stand-in for the host platform: ClosedCallBackEvent, written from its callers.
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
