// Stand-in for the host platform: HasPermOrgResult, written from its callers.
package kd.bos.permission.api;

public class HasPermOrgResult {
}
