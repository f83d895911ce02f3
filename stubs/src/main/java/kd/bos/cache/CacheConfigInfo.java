// Stand-in for the host platform: CacheConfigInfo, written from its callers.
package kd.bos.cache;

public class CacheConfigInfo {
}
