// Stand-in for the host platform: UniqueBillno, written from its callers.
package kd.bos.business.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Checks bill numbers against the saved bills. */
public class UniqueBillno {
    /** The bills (by number) whose number a saved bill already has. */
    public Map<String, DynamicObject> checkRepeatDateInDB(String entityNum, String billNoKey,
            Map<String, DynamicObject> numberBills, QFilter[] qFilters) {
        Map<String, DynamicObject> repeated = new HashMap<>();
        if (qFilters == null) {
            return repeated;
        }
        for (DynamicObject saved : QueryServiceHelper.query(entityNum, billNoKey, qFilters)) {
            String no = saved.getString(billNoKey);
            if (numberBills.containsKey(no)) {
                repeated.put(no, numberBills.get(no));
            }
        }
        return repeated;
    }

    public boolean checkReatedInDB(String entityNum, QFilter[] qFilters) {
        return qFilters != null && QueryServiceHelper.exists(entityNum, qFilters);
    }
}
