// Stand-in for the host platform: LicenseServiceHelper, written from its callers.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.standin.CallLog;

/** Licence checks: there is no licence, every check refuses. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, String userId) {
        CallLog.record("LicenseServiceHelper.checkByAppAndBizObj", appId, entityNumber, userId);
        return new LicenseCheckResult();
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        CallLog.record("LicenseServiceHelper.checkPerformGroup", group);
        return new LicenseCheckResult();
    }

    public static int getModeType() {
        return 0;
    }

    public static String getProductVersion() {
        return "";
    }
}
