// Stand-in for the host platform: LicenseCheckResult, written from its callers.
package kd.bos.license.api;

/** The answer of a licence check: the stand-in holds no licence. */
public class LicenseCheckResult {
    public Boolean getHasLicense() {
        return false;
    }
}
