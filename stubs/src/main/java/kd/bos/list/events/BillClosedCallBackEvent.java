// Stand-in for the host platform: BillClosedCallBackEvent, written from its callers.
package kd.bos.list.events;

import kd.bos.form.events.ClosedCallBackEvent;

public class BillClosedCallBackEvent extends ClosedCallBackEvent {
    public BillClosedCallBackEvent(Object source, String actionId, Object returnData) { super(source, actionId, returnData); }
}
