// Stand-in for the host platform: OCRListener, written from its callers.
package kd.bos.form.control.events;

public class OCRListener {
}
