// Stand-in for the host platform: DistributeSessionlessCache, written from its callers.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The shared (distributed) text cache of a region: a map; timeouts are not applied. */
public class DistributeSessionlessCache {
    private final Map<String, String> map = new ConcurrentHashMap<>();

    public String get(String key) {
        return map.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    void clear() {
        map.clear();
    }
}
