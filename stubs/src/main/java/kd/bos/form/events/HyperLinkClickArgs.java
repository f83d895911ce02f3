// Stand-in for the host platform: HyperLinkClickArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;
    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) { super(hyperLinkClickEvent.getSource()); this.hyperLinkClickEvent = hyperLinkClickEvent; }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }
    public int getRowIndex() { return hyperLinkClickEvent.getRowIndex(); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
