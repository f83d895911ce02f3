// Stand-in for the host platform: UploadListener, written from its callers.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) { }
    default void afterUpload(UploadEvent evt) { }
    default void remove(UploadEvent evt) { }
}
