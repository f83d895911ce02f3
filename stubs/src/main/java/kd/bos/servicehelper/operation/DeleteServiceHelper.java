// Stand-in for the host platform: DeleteServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
