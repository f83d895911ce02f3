// Stand-in for the host platform: ProgressEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress;
    public ProgressEvent(Object source) { super(source); }
    public void setProgress(int progress) { this.progress = progress; }
    public int getProgress() { return progress; }
}
