// Stand-in for the host platform: IAppCache, written from its callers.
package kd.bos.entity.cache;

/** A cache shared by one application's code. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
