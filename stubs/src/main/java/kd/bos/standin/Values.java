// Stand-in for the host platform: value comparison shared by filters, ordering and the store.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Brings values to one plain form (entity objects become their key, numbers BigDecimal, other
 * objects outside the JDK text) before testing, comparing or matching them, so a number can meet
 * numeric or date text.
 */
public final class Values {
    private Values() {
    }

    /** A plain comparable form: objects become their id, numbers BigDecimal, chars text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            return (v instanceof Double || v instanceof Float) ? new BigDecimal(n.toString()) : BigDecimal.valueOf(n.longValue());
        }
        if (v != null && !v.getClass().isArray() && !v.getClass().getName().startsWith("java.")) {
            return v.toString();
        }
        return v;
    }

    /** Null or blank text. */
    public static boolean isEmpty(Object v) {
        v = plain(v);
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // Two nulls count as equal here, unlike SQL, where NULL = NULL is never true.
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Compares two values the way a database would, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof BigDecimal && b instanceof String) {
            BigDecimal n = num((String) b);
            return n == null ? a.toString().compareTo((String) b) : ((BigDecimal) a).compareTo(n);
        }
        if (a instanceof String && b instanceof BigDecimal) {
            return -compare(b, a);
        }
        if (a instanceof Date && b instanceof String || a instanceof String && b instanceof Date) {
            Date d = date(a instanceof String ? (String) a : (String) b);
            if (d != null) {
                return a instanceof Date ? compare(a, d) : compare(d, b);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean truth(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    static Date date(String s) {
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new java.text.SimpleDateFormat(f).parse(s.trim());
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The elements of a collection, an array (also primitive) or a single value. */
    public static List<Object> many(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            List<Object> r = new ArrayList<>();
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                r.add(Array.get(v, i));
            }
            return r;
        }
        return Collections.singletonList(v);
    }

    /** SQL like with % and _. */
    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(plain(v).toString()).matches();
    }
}
