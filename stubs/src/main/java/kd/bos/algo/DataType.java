// Stand-in for the host platform: DataType, written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A field type; the constants are the types the callers name. */
public abstract class DataType implements java.io.Serializable {
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Keeps the constants unique when a RowMeta is deserialized, so callers may compare types with ==. */
    protected Object readResolve() {
        for (DataType t : new DataType[] {BigDecimalType, BooleanType, DateType, IntegerType, LongType, StringType}) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return this;
    }

    /** The value as the given type: numbers, strings, booleans and dates convert into each other; null stays null. */
    public static Object convertValue(DataType type, Object v) {
        if (v == null || type == null || type.javaType.isInstance(v)) {
            return v;
        }
        Class<?> t = type.javaType;
        if (t == String.class) {
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            if (v instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            return v.toString();
        }
        if (t == Boolean.class) {
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == Date.class) {
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            String s = v.toString().trim();
            for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(f).parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
            throw new IllegalArgumentException("not a date: " + s);
        }
        BigDecimal d;
        if (v instanceof BigDecimal) {
            d = (BigDecimal) v;
        } else if (v instanceof Double || v instanceof Float) {
            d = BigDecimal.valueOf(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            d = BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Boolean) {
            d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Date) {
            d = BigDecimal.valueOf(((Date) v).getTime());
        } else {
            String s = v.toString().trim();
            d = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (t == Long.class) {
            return d.longValue();
        }
        if (t == Integer.class) {
            return d.intValue();
        }
        return d;
    }

    /** The type of a value, StringType for what is not a number, boolean or date. */
    static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return v instanceof Date ? DateType : StringType;
    }
}
