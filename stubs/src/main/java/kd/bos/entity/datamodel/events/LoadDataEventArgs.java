// Stand-in for the host platform: LoadDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private boolean cancel;
    public LoadDataEventArgs(Object source) { super(source); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
