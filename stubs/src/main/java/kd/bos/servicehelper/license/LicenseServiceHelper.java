// Stand-in for the host platform: LicenseServiceHelper, written from its callers.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
