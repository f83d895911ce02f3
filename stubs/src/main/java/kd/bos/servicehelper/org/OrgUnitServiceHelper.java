// Stand-in for the host platform: OrgUnitServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
