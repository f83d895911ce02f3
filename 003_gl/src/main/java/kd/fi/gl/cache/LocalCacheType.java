/*
 * Names the two local cache kinds; each carries a flag that is true only for TIME_TO_LIVE.
 */
package kd.fi.gl.cache;

/**
 * @Description 本地缓存类型，新增类型请在CacheServiceHelper中进行注册
 */
public enum LocalCacheType {

    TIME_TO_LIVE(Boolean.TRUE),

    TIME_TO_IDLE(Boolean.FALSE);

    private final boolean timeToLive;

    LocalCacheType(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

    public boolean getTimeToLive() {
        return timeToLive;
    }
}
