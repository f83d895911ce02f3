// Stand-in for the host platform: DispatchServiceHelper, written from its callers.
package kd.bos.servicehelper;

import kd.bos.standin.CallLog;

/** Services of other applications are not rebuilt: the call is recorded and answers null. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CallLog.record("DispatchServiceHelper.invokeBizService", cloudId, appId, serviceName, methodName, params);
        return null;
    }
}
