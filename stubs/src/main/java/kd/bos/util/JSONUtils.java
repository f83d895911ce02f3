// Stand-in for the host platform: JSONUtils, written from its callers.
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** JSON text to and from objects (fastjson). */
public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(plain(value), PLAIN, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Data entities are written as their property values (entry rows as lists), not as beans. */
    private static final ValueFilter PLAIN = (owner, name, value) -> plain(value);

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (obj.containsProperty(p.getName())) {
                    map.put(p.getName(), plain(obj.get(p.getName())));
                }
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(o -> list.add(plain(o)));
            return list;
        }
        return value;
    }
}
