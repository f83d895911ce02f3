/*
 * Reads general ledger application parameters of an org from the parameter cache, either raw or as
 * a boolean with a default.
 */
package kd.fi.gl.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 总账应用参数（按核算组织）读取
 */
public class SystemParamHelper {

    private static final String GL_APP_ID = "83bfebc8000017ac";

    public static Object getObjectParam(String paramKey, Long orgId) {
        AppParam param = new AppParam(GL_APP_ID, "10", orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
    }

    /**
     * The stored value read as a boolean; defVal when nothing is stored.
     */
    public static boolean getBooleanParam(String paramKey, Long orgId, boolean defVal) {
        Object value = getObjectParam(paramKey, orgId);
        // A stored value whose text is not "true", ignoring case, reads as false; for example "1"
        // gives false.
        return value == null ? defVal : Boolean.parseBoolean(value.toString());
    }
}
