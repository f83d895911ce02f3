// Stand-in for the host platform: PermissionUpgradeServiceImpl, written from its callers.
package kd.bos.ext.permission.mservice;

public class PermissionUpgradeServiceImpl {
}
