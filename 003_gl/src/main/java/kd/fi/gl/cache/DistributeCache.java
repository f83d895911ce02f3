/*
 * Wraps the shared "gl" application cache and namespaces keys by module: module book with key
 * "123" is stored under "book_123", so modules that use equal keys don't collide.
 */
package kd.fi.gl.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 分布式缓存 较大内容缓存于此
 */
public class DistributeCache {
  private static IAppCache cache = AppCache.get("gl");

  private CacheModule module;

  public DistributeCache(CacheModule module) {
    this.module = module;
  }

  public void put(String key, String content) {
    cache.put(this.module + "_" + key, content);
  }

  public String get(String key) {
    return cache.get(this.module + "_" + key, String.class);
  }

  public void remove(String key) {
    cache.remove(this.module + "_" + key);
  }
}
