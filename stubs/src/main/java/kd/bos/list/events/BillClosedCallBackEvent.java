// Stand-in for the host platform: BillClosedCallBackEvent, written from its callers.
package kd.bos.list.events;

public class BillClosedCallBackEvent {
}
