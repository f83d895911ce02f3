/*
 * Base for local in-memory caches. The constructor reads the timeout and the maximum item count
 * from configuration, and subclasses supply the LocalMemoryCache through getCache. put, get and
 * remove all use CacheKey.toString() as the stored key.
 */
package kd.fi.gl.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description 本地缓存服务基类，如果新的缓存类型需要继承该类
 */
public abstract class AbstractLocalCacheService implements ICacheService {

    private final CacheConfigInfo cacheConfigInfo;

    public AbstractLocalCacheService() {
        this.cacheConfigInfo = new CacheConfigInfo();
        // The defaults apply when a setting is absent: a timeout of 60 and at most 100000 items.
        this.cacheConfigInfo.setTimeout(ConfigurationUtil.getInteger("gl.localcache.timeout", 60));
        this.cacheConfigInfo.setMaxItemSize(ConfigurationUtil.getInteger("gl.localcache.maxitemsize", 100000));
    }

    public CacheConfigInfo getConfigInfo() {
        return this.cacheConfigInfo;
    }

    @Override
    public void put(CacheKey key, Object content) {
        // Null content is dropped, so a null from get means no value is present for that key.
        if (content != null) {
            this.getCache().put(key.toString(), content);
        }
    }

    @Override
    public void remove(CacheKey key) {
        this.getCache().remove(key.toString());
    }

    @Override
    public <T> T get(CacheKey key, Class<T> clazz) {
        // The cast is unchecked and clazz is not consulted, so a type mismatch surfaces as a
        // ClassCastException where the caller assigns the result.
        return (T) this.getCache().get(key.toString());
    }

    public abstract LocalMemoryCache getCache();
}
