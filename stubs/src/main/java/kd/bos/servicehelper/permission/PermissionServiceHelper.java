// Stand-in for the host platform: PermissionServiceHelper, written from its callers.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
