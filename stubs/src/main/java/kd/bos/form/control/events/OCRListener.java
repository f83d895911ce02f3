// Stand-in for the host platform: OCRListener, written from its callers.
package kd.bos.form.control.events;

public interface OCRListener {
    default void processOCR(OCREvent evt) { }
    default void finishOCR() { }
    default void notifyMsg(int code, String msg) { }
}
