// Stand-in for the host platform: BeforeShowBillFormEvent, written from its callers.
package kd.bos.list.events;

public class BeforeShowBillFormEvent {
}
