// Stand-in for the host platform: ObjectConverter, written from its callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

/** Converts a value to the given class the way DynamicObject reads it (null stays null). */
public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> cls) {
        if (value == null || cls.isInstance(value)) {
            return (T) value;
        }
        Object v;
        if (cls == Long.class) {
            v = DynamicObject.toLong(value);
        } else if (cls == Integer.class) {
            v = (int) DynamicObject.toLong(value);
        } else if (cls == BigDecimal.class) {
            v = DynamicObject.toBigDecimal(value);
        } else if (cls == Boolean.class) {
            v = DynamicObject.toBoolean(value);
        } else if (cls == Date.class) {
            v = DynamicObject.toDate(value);
        } else if (cls == String.class) {
            v = DynamicObject.toStr(value);
        } else {
            v = cls.cast(value);
        }
        return (T) v;
    }
}
