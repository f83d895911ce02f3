// Stand-in for the host platform (its other module, fi.bd): FlexUtils, written from its callers.
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Assist dimensions (bd_asstacttype) by flex field. */
public class FlexUtils {
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> map = new LinkedHashMap<>();
        for (String f : flexFields) {
            FlexProperty p = FlexEntityMetaUtils.getFlexProperty(f);
            if (p != null) {
                map.put(f, p);
            }
        }
        return map;
    }

    /** Every flex field with the id of its assist dimension. */
    public static Map<String, Long> getAllFlexFieldIdMap() {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject t : QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter[0], null)) {
            map.put(t.getString("flexfield"), t.getLong("id"));
        }
        return map;
    }
}
