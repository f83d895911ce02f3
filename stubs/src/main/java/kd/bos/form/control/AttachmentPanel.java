// Stand-in for the host platform: AttachmentPanel, written from its callers.
package kd.bos.form.control;

public class AttachmentPanel {
}
