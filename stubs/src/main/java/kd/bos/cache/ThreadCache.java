// Stand-in for the host platform: ThreadCache, written from its callers.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A per-thread map that lives for one request; {@link #clear()} ends it. */
public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) MAP.get().get(key);
    }

    /** The cached value, or the supplier's, which is then cached (a null one too). */
    public static <T> T get(Object key, Supplier<?> supplier) {
        return get(key, supplier, true);
    }

    /** As {@link #get(Object, Supplier)}; a null value from the supplier is cached only if {@code cacheNull}. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> supplier, boolean cacheNull) {
        Map<Object, Object> m = MAP.get();
        if (m.containsKey(key)) {
            return (T) m.get(key);
        }
        Object v = supplier.get();
        if (v != null || cacheNull) {
            m.put(key, v);
        }
        return (T) v;
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }

    public static void remove(Object key) {
        MAP.get().remove(key);
    }

    public static boolean exists(Object key) {
        return MAP.get().containsKey(key);
    }

    public static void clear() {
        MAP.get().clear();
    }
}
