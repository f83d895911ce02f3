// Stand-in for the host platform: CacheKeyUtil, written from its callers.
package kd.bos.entity.cache;

public class CacheKeyUtil {
}
