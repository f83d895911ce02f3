// Stand-in for the host platform: SystemParamServiceHelper, written from its callers.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/**
 * Application parameters per app and org. Values are put with {@link #saveParameter}; an unset parameter reads
 * as null (its default). The app is not told apart: the stand-in serves one application's parameters.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return get(param.getOrgId(), key);
    }

    public static Object getSystemParameter(String appNumber, String appId, String viewType, Long orgId, String key) {
        return get(orgId, key);
    }

    /** Sets an app parameter of an org (0 or null: of every org that has no own value). */
    public static void saveParameter(Long orgId, String key, Object value) {
        String k = (orgId == null ? 0L : orgId) + "/" + key;
        if (value == null) {
            VALUES.remove(k);
        } else {
            VALUES.put(k, value);
        }
    }

    private static Object get(Long orgId, String key) {
        Object v = VALUES.get((orgId == null ? 0L : orgId) + "/" + key);
        return v != null ? v : VALUES.get("0/" + key);
    }
}
