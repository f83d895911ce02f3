package kd.fi.gl.cache;

/**
 * 缓存工具类 .
 * 默认使用云缓存
 */
public class CacheHelper {

  /**
   * Blocks instantiation, including by reflection.
   */
  private CacheHelper() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * 获取分布式缓存
   *
   * @param module 模块
   * @return 缓存实例
   */
  public static DistributeCache getDistributeCache(CacheModule module) {
    // Returns a new wrapper on every call; entries are shared through the single underlying "gl"
    // cache.
    return new DistributeCache(module);
  }

  /**
   * 获取临时文件缓存
   *
   * @return 缓存实例
   */
  public static TempFileCache getTempFileCache() {
    return new TempFileCache();
  }
}
