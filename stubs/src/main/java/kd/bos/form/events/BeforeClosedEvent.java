// Stand-in for the host platform: BeforeClosedEvent, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true, cancel;
    public BeforeClosedEvent(Object source) { super(source); }
    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }
    public boolean isCheckDataChange() { return checkDataChange; }
    private boolean skipNoField;
    public void setSkipNoField(boolean skipNoField) { this.skipNoField = skipNoField; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
