// Stand-in for the host platform: AttachmentPanel, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    public List<Map<String, Object>> getAttachmentData() { return attachmentData; }
    public void addUploadListener(UploadListener l) { uploadListeners.add(l); }
}
