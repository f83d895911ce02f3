// Stand-in for the host platform: ECGlobalSession, written from its callers.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.standin.CallLog;

/** Distributed (eventually consistent) transactions: not rebuilt; calls are recorded. */
public class ECGlobalSession {
    public static void begin(String name, DBRoute route, boolean flag) {
        CallLog.record("ECGlobalSession.begin", name, route, flag);
    }

    public static void setBusinessType(String type) {
        CallLog.record("ECGlobalSession.setBusinessType", type);
    }

    public static void setBusinessInfo(List<String> info) {
        CallLog.record("ECGlobalSession.setBusinessInfo", info);
    }

    public static void setAsync(boolean async) {
        CallLog.record("ECGlobalSession.setAsync", async);
    }

    public static void register(String cloud, String app, String service, CommonParam param) {
        CallLog.record("ECGlobalSession.register", cloud, app, service, param);
    }

    public static void register(String cloud, String app, String service, CommonParam param, String key) {
        CallLog.record("ECGlobalSession.register", cloud, app, service, param, key);
    }
}
