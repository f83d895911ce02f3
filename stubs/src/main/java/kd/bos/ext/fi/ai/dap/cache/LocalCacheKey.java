// Stand-in for the host platform: LocalCacheKey, written from its callers.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

/** A local cache key: a prefix and parts. */
public final class LocalCacheKey {
    private final String key;

    private LocalCacheKey(String key) {
        this.key = key;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return new LocalCacheKey(prefix + ":" + Arrays.toString(parts));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && Objects.equals(key, ((LocalCacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
