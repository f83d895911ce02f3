// Stand-in for the host platform: UploadEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    public UploadEvent(Object source, Object[] urls) { super(source); this.urls = urls; }
    public Object[] getUrls() { return urls; }
    private boolean cancel;
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
