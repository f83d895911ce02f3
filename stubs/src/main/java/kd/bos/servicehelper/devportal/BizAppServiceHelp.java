// Stand-in for the host platform: BizAppServiceHelp, written from its callers.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

/** Application ids by application number (the general ledger's is fixed; others answer their number). */
public class BizAppServiceHelp {
    private static final Map<String, String> IDS = new HashMap<>();

    static {
        IDS.put("gl", "83bfebc8000017ac");
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return IDS.getOrDefault(appNumber, appNumber);
    }
}
