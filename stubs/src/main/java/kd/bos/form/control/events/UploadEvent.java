// Stand-in for the host platform: UploadEvent, written from its callers.
package kd.bos.form.control.events;

public class UploadEvent {
}
