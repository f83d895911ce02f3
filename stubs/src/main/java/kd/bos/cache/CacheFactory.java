// Stand-in for the host platform: CacheFactory, written from its callers.
package kd.bos.cache;

public class CacheFactory {
}
