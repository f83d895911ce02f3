/*
 * Thin wrapper over the platform temporary file cache: saveAsUrl stores a stream or byte array
 * under filename with the given timeout and returns the URL string.
 */
package kd.fi.gl.cache;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

/**
 * 临时文件缓存
 */
public class TempFileCache {

  private kd.bos.cache.TempFileCache cache;

  public TempFileCache() {
    cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
  }

  public String saveAsUrl(String filename, InputStream in, int timeout) {
    return cache.saveAsUrl(filename, in, timeout);
  }

  public String saveAsUrl(String filename, byte[] bytes, int timeout) {
    return cache.saveAsUrl(filename, bytes, timeout);
  }
}
