// Stand-in for the host platform: LocalMemoryCache, written from its callers.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-process cache: a map. */
public class LocalMemoryCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void remove(String key) {
        map.remove(key);
    }

    void clear() {
        map.clear();
    }
}
