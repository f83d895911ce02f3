/*
 * Hands out a local memory cache named "gl_timeToLive" for the current account. Its settings are
 * the base config with the lifetime taken from LocalCacheType.TIME_TO_LIVE.
 */
package kd.fi.gl.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 一段时间后数据失效
 */
public class TimeToLiveCacheService extends AbstractLocalCacheService {


    private static final String GL_TIME_TO_LIVE = "gl_timeToLive";


    protected TimeToLiveCacheService() {

    }

    @Override
    public LocalMemoryCache getCache() {
        // The distinct name keeps this cache apart from the "gl" cache, even under the same
        // account id.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
                GL_TIME_TO_LIVE, getConfigInfo());

    }

    @Override
    public CacheConfigInfo getConfigInfo() {
        CacheConfigInfo configInfo = super.getConfigInfo();
        // Only the lifetime is overridden; every other setting comes from the base config.
        configInfo.setTimeToLive(LocalCacheType.TIME_TO_LIVE.getTimeToLive());
        return configInfo;
    }



}
