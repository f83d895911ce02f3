// Stand-in for the host platform: DynamicObject, written from its callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A map-backed data object: properties exist from first use (set registers them on the type), values are read by
 * name, by dotted path ("org.id" follows a referenced object; where the value is a plain id, "x.id" is that id),
 * by property or by property index; "x_id" reads the id of the object in "x". Missing numbers read 0, a missing
 * string reads "", a missing entry collection is created empty.
 */
public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getProperties().get(type.getPrimaryKeyName());
        return pk == null ? values.get(type.getPrimaryKeyName()) : get(pk);
    }

    /** The object (or entry row) owning this one: set when it is added to an entry collection. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values set on this object, by property name (for the copying and serializing helpers). */
    Map<String, Object> dataMap() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().get(name) != null;
    }

    // ---- get ----

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref instanceof Number) {
                return ref; // a reference held as a plain id
            }
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return defaultOf(p);
        }
        for (int i = name.indexOf('.'); i > 0; i = name.indexOf('.', i + 1)) {
            String head = name.substring(0, i);
            String rest = name.substring(i + 1);
            if (values.containsKey(head) || type.getProperties().get(head) != null) {
                Object hv = get(head);
                if (hv instanceof DynamicObject) {
                    return ((DynamicObject) hv).get(rest);
                }
                if (hv instanceof LocaleString) {
                    return ((LocaleString) hv).get(rest);   // a multilingual text in one language: "name.zh_CN"
                }
                if (!"id".equals(rest)) {
                    return null;
                }
                return hv != null && !(hv instanceof DynamicObjectCollection) ? hv : values.get(head + "_id");
            }
            if ("id".equals(rest) && values.containsKey(head + "_id")) {
                return values.get(head + "_id");
            }
        }
        return null;
    }

    private Object defaultOf(IDataEntityProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection coll = new DynamicObjectCollection(
                ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            values.put(p.getName(), coll);
            return coll;
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? "" : toStr(v));
    }

    /** An entry collection: created empty (and kept) when the object has none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && !values.containsKey(name) && name.indexOf('.') > 0) {
            DynamicObject head = getDynamicObject(name.substring(0, name.lastIndexOf('.')));
            if (head != null) {
                return head.getDynamicObjectCollection(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        DynamicCollectionProperty p = type.registerCollection(name);
        DynamicObjectCollection coll = new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), this);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        values.put(name, coll);
        return coll;
    }

    // ---- set ----

    public void set(String name, Object value) {
        if (!values.containsKey(name) && type.getProperties().get(name) == null) {
            for (int i = name.indexOf('.'); i > 0; i = name.indexOf('.', i + 1)) {
                Object hv = values.get(name.substring(0, i));
                if (hv instanceof DynamicObject) {
                    ((DynamicObject) hv).set(name.substring(i + 1), value);
                    return;
                }
            }
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null || value != null && p.getPropertyType() == Object.class || value instanceof DynamicObject && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) {
            type.registerOnFirstUse(name, value);
        }
        if ((value == null || value instanceof DynamicObject) && values.containsKey(name + "_id")) {
            values.remove(name + "_id");
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        Object old = values.put(name, value);
        if (!Objects.equals(old, value)) {
            state.changed(name);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    // ---- conversions ----

    static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
