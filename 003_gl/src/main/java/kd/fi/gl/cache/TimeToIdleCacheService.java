/*
 * Hands out a local memory cache named "gl" for the current account. Its settings are the base
 * config with the lifetime taken from LocalCacheType.TIME_TO_IDLE.
 */
package kd.fi.gl.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 空闲一段时间失效
 */
public class TimeToIdleCacheService extends AbstractLocalCacheService {

    private static final String GL = "gl";

    protected TimeToIdleCacheService() {

    }

    @Override
    public LocalMemoryCache getCache() {
        // The factory looks the cache up by current account id plus name, so each account gets its
        // own "gl" cache.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL,
                getConfigInfo());
    }

    @Override
    public CacheConfigInfo getConfigInfo() {
        CacheConfigInfo configInfo = super.getConfigInfo();
        // The TIME_TO_IDLE value is passed to setTimeToLive; no other lifetime setting is changed
        // here.
        configInfo.setTimeToLive(LocalCacheType.TIME_TO_IDLE.getTimeToLive());
        return configInfo;
    }



}
