// Stand-in for the host platform: DataEntitySerializer, written from its callers.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * DynamicObject to JSON and back: each property set is a member; a referenced object is a nested object (or
 * just its id), an entry is an array of rows, a multi-language text is its map (or its current text), a date
 * its milliseconds. Reading back types the values by the properties of the given type.
 */
public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity, boolean onlyDbProperty, boolean serializeComplex) {
        return JSON.toJSONString(toJson((DynamicObject) dataEntity, onlyDbProperty, serializeComplex, true));
    }

    public static Object deSerializerFromString(String json, IDataEntityType type) {
        return fromJson(JSON.parseObject(json), (DynamicObjectType) type);
    }

    static JSONObject toJson(DynamicObject obj, boolean onlyDb, boolean complex, boolean localeFull) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (onlyDb && p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row, onlyDb, complex, localeFull));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = complex ? toJson((DynamicObject) v, onlyDb, true, localeFull) : ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = localeFull && v instanceof Map ? new JSONObject((Map<String, Object>) v)
                    : ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = obj.getDynamicObjectType().getProperties().get(name);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, rows.getDynamicObjectType()));
                }
                continue;
            }
            if (v instanceof JSONObject) {
                Class<?> cls = p == null ? null : p.getPropertyType();
                if (cls != null && ILocaleString.class.isAssignableFrom(cls) || p == null && isLocale((JSONObject) v)) {
                    LocaleString ls = new LocaleString();
                    for (Map.Entry<String, Object> l : ((JSONObject) v).entrySet()) {
                        ls.put(l.getKey(), l.getValue() == null ? null : l.getValue().toString());
                    }
                    v = ls;
                } else {
                    DynamicObjectType ct = p instanceof DynamicComplexProperty
                        ? ((DynamicComplexProperty) p).getComplexType() : null;
                    v = fromJson((JSONObject) v, ct == null ? new DynamicObjectType(name) : ct);
                }
            } else if (p != null && !(p instanceof DynamicCollectionProperty) && v != null) {
                v = convert(v, p.getPropertyType());
            }
            obj.set(name, v);
        }
        return obj;
    }

    private static boolean isLocale(JSONObject v) {
        for (String k : v.keySet()) {
            if (!k.matches("[a-z]{2}_[A-Z]{2}")) {
                return false;
            }
        }
        return !v.isEmpty();
    }

    private static Object convert(Object v, Class<?> cls) {
        if (cls == Long.class || cls == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (cls == Integer.class || cls == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }
        if (cls == BigDecimal.class) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
        }
        if (Date.class.isAssignableFrom(cls) && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (cls == String.class) {
            return v.toString();
        }
        if (ILocaleString.class.isAssignableFrom(cls)) {
            return new LocaleString(v.toString());
        }
        return v;
    }
}
