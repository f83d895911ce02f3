// Stand-in for the host platform: CacheKeyUtil, written from its callers.
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {
}
