// Stand-in for the host platform: AttachmentServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
}
