/*
 * Static facade over the two registered ICacheService instances: each put, get and remove method
 * looks up its service by class in SERVICE_MAP and delegates to it. All callers share these single
 * instances, so an entry put through one method is visible to every caller of the same service.
 */
package kd.fi.gl.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * @Description 本地缓存服务助手
 */
public class CacheServiceHelper {

    /**
     * The HashMap is unsynchronized; it is written only in the static initializer during class
     * initialization and only read afterwards.
     */
    private static final Map<Class<?>, ICacheService> SERVICE_MAP = new HashMap<>(2);

    static {
        SERVICE_MAP.put(TimeToLiveCacheService.class, new TimeToLiveCacheService());
        SERVICE_MAP.put(TimeToIdleCacheService.class, new TimeToIdleCacheService());
    }

    private static ICacheService getCacheService(Class<?> serviceClass) {
        ICacheService cacheService = SERVICE_MAP.get(serviceClass);
        // A class that was never registered here throws a KDBizException naming that class, rather
        // than returning null.
        if (cacheService == null) {
            throw new KDBizException(String.format("can't find cache service by \"%s\".", serviceClass.getName()));
        }
        return cacheService;
    }

    public static void putToTimeToLiveLocalCache(CacheKey key, Object content) {
        getCacheService(TimeToLiveCacheService.class).put(key, content);
    }

    public static <T> T getFromTimeToLiveLocalCache(CacheKey key, Class<T> clazz) {
        return getCacheService(TimeToLiveCacheService.class).get(key, clazz);
    }

    public static void removeFromTimeToLiveLocalCache(CacheKey key) {
        getCacheService(TimeToLiveCacheService.class).remove(key);
    }

    public static void putToTimeToIdleLocalCache(CacheKey key, Object content) {
        getCacheService(TimeToIdleCacheService.class).put(key, content);
    }

    public static <T> T getFromTimeToIdleLocalCache(CacheKey key, Class<T> clazz) {
        return getCacheService(TimeToIdleCacheService.class).get(key, clazz);
    }

    public static void removeFromTimeToIdleLocalCache(CacheKey key) {
        getCacheService(TimeToIdleCacheService.class).remove(key);
    }

}
