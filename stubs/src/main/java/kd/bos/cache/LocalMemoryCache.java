// Stand-in for the host platform: LocalMemoryCache, written from its callers.
package kd.bos.cache;

public class LocalMemoryCache {
}
