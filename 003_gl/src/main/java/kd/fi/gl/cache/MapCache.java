/*
 * Memo cache backed by a map the caller supplies, which it uses directly rather than copying; an
 * optional creator fills misses.
 */
package kd.fi.gl.cache;

import java.util.Map;

public class MapCache<K, V> {

    private final Map<K, V> cache;

    private IValueCreator<K, V> creator;

    public MapCache(Map<K, V> cache) {

        this.cache = cache;
    }

    public MapCache(Map<K, V> cache, IValueCreator<K, V> creator) {

        this.cache = cache;

        this.creator = creator;
    }

    public Map<K, V> getCache() {

        return cache;
    }

    public IValueCreator<K, V> getCreator() {

        return creator;
    }

    public void setCreator(IValueCreator<K, V> creator) {

        this.creator = creator;
    }

    public V get(K k) {

        if (null != creator)  return get(k, creator);

        return getCache().get(k);
    }

    public V get(K k, IValueCreator<K, V> creator) {

        // containsKey, not a null check, decides a hit, so a key stored with a null value is never
        // recomputed.
        if (getCache().containsKey(k)) return getCache().get(k);

        V v = creator.create(k);

        getCache().put(k, v);

        return v;
    }
}
