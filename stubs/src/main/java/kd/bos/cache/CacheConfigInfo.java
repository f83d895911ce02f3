// Stand-in for the host platform: CacheConfigInfo, written from its callers.
package kd.bos.cache;

/** Settings of a local memory cache (kept; the stand-in's caches do not expire). */
public class CacheConfigInfo {
    private boolean timeToLive;
    private int maxItemSize;
    private int timeout;

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
