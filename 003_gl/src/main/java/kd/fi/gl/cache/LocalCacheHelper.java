/*
 * Shortcuts to the time-to-idle local cache service held by CacheServiceHelper, plus getIfAbsent,
 * which loads a value on a miss.
 */
package kd.fi.gl.cache;

import java.util.Objects;
import java.util.function.Supplier;

public class LocalCacheHelper {

    private LocalCacheHelper() {
    }

    public static void put(CacheKey key, Object content) {
        CacheServiceHelper.putToTimeToIdleLocalCache(key, content);
    }

    public static void remove(CacheKey key) {
        CacheServiceHelper.removeFromTimeToIdleLocalCache(key);
    }

    public static <V> V get(CacheKey key, Class<V> clazz) {
        return CacheServiceHelper.getFromTimeToIdleLocalCache(key, clazz);
    }

    /**
     * 获取value(通过K)，如果没有生成并放到缓存中
     * @param key
     * @param clazz
     * @param mappingFunction
     * @return
     */
    public static <V> V getIfAbsent(CacheKey key, Class<V> clazz, Supplier<V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);
        V v, newValue;
        // A null from the supplier is not stored, so the next call runs the supplier again. The
        // check and the put are separate steps, so two threads that miss at the same time can both
        // run it.
        if ((v = get(key, clazz)) == null && (newValue = mappingFunction.get()) != null) {
            put(key, newValue);
            return newValue;
        } else {
            return v;
        }
    }
}
