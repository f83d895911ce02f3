// Stand-in for the host platform: BaseDataRefrenceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.standin.CallLog;

/** The reference index of base data is not rebuilt: no references are known. */
public class BaseDataRefrenceHelper {
    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        CallLog.record("BaseDataRefrenceHelper.getAllRefs", entityName, pk);
        return new ArrayList<>();
    }
}
