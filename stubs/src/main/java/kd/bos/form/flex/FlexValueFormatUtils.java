// Stand-in for the host platform: FlexValueFormatUtils, written from its callers.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

/** Shows a flex (assist dimension) value: one entry per dimension with a value, its name and value. */
public class FlexValueFormatUtils {
    public static List<Map<String, Object>> getListDisplayValue(DynamicObject row, FlexProp prop, String basePropertyKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object v = row.get(prop.getName());
        if (!(v instanceof DynamicObject)) return list;
        DynamicObject flex = (DynamicObject) v;
        for (IDataEntityProperty p : flex.getDynamicObjectType().getProperties()) {
            Object dim = flex.get(p.getName());
            if ("id".equals(p.getName()) || dim == null || "".equals(dim) || Long.valueOf(0L).equals(dim)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.getName());
            m.put("value", dim instanceof DynamicObject ? ((DynamicObject) dim).getString("name") : dim);
            list.add(m);
        }
        return list;
    }
}
