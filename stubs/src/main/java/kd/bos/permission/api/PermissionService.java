// Stand-in for the host platform: PermissionService, written from its callers.
package kd.bos.permission.api;

public class PermissionService {
}
