// Stand-in for the host platform: OCREvent, written from its callers.
package kd.bos.form.control.events;

public class OCREvent {
}
