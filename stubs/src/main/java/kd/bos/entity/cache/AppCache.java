// Stand-in for the host platform: AppCache, written from its callers.
package kd.bos.entity.cache;

public class AppCache {
}
