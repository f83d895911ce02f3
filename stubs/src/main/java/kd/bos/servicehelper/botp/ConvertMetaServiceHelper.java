// Stand-in for the host platform: ConvertMetaServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.CallLog;

/** Conversion metadata: not rebuilt; no table is defined. */
public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(Long tableId) {
        CallLog.record("ConvertMetaServiceHelper.loadTableDefine", tableId);
        return null;
    }
}
