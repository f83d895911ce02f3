// Stand-in for the host platform: TenantInfo, written from its callers.
package kd.bos.tenant;

public class TenantInfo {
}
