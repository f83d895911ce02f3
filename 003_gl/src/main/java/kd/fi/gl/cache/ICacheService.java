/*
 * Put, remove and typed get by CacheKey, implemented by the local cache services.
 */
package kd.fi.gl.cache;

public interface ICacheService {

    void put(CacheKey key, Object content);

    void remove(CacheKey key);

    <T> T get(CacheKey key, Class<T> clazz);
}
