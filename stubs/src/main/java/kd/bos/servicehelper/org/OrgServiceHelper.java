// Stand-in for the host platform: OrgServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
