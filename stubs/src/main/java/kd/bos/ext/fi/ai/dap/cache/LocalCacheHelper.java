// Stand-in for the host platform: LocalCacheHelper, written from its callers.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The process-local cache (a map). */
public class LocalCacheHelper {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(LocalCacheKey key, Object value) {
        CACHE.put(key, value);
    }
}
