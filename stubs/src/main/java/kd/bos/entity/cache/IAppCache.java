// Stand-in for the host platform: IAppCache, written from its callers.
package kd.bos.entity.cache;

public class IAppCache {
}
