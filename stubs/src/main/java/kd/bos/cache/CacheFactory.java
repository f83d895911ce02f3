// Stand-in for the host platform: CacheFactory, written from its callers.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the caches; each is a map kept for the life of the process. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties every cache, as a fresh start of the host does. */
    public void clear() {
        local.values().forEach(LocalMemoryCache::clear);
        distributed.values().forEach(DistributeSessionlessCache::clear);
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
