// Stand-in for the host platform: LicenseCheckResult, written from its callers.
package kd.bos.license.api;

public class LicenseCheckResult {
}
