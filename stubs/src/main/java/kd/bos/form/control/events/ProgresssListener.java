// Stand-in for the host platform: ProgresssListener, written from its callers.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
