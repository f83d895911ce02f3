/*
 * Identifies an assist-value subtotal by its assist values, account key and currency, with equals
 * and hashCode over all three. Instances come only from retrievalFromCacheOrBuild. It first looks
 * up the three factors in a cache kept per thread through ThreadCache under a fixed name, and
 * builds a key only on a miss. clearAll empties that thread's cache.
 */
package kd.fi.gl.report.assistbalance.model;

import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 *  for cache key:
 *  Scope: thread based
 *  assistValues, accountKey, currencyId
 */
public class AssistSubtotalKey {
    private static final String _CACHE_KEY = "fi.gl.assistbalance.assistsubtotalkey.cache";

    /**
     * Incremented by every constructor call, so it counts keys actually built rather than served
     * from the cache.
     */
    public static int INIT_COUNT = 0;

    private final List<Object> assistValues;
    private final AccountDistinctKey accountKey;
    private Long currencyId = null;

    private AssistSubtotalKey(List<Object> assistValues, AccountDistinctKey accountKey, Long currencyId) {
        this.assistValues = assistValues;
        this.accountKey = accountKey;
        this.currencyId = currencyId;
        INIT_COUNT++;
    }

    /**
     * The cache is created lazily on the first call in a thread. A hit returns the cached
     * instance; otherwise a new key is built from the same three arguments.
     */
    public static AssistSubtotalKey retrievalFromCacheOrBuild(List<Object> assistValues, AccountDistinctKey accountKey, Long currencyId) {
        MultiIndexTreeCache<AssistSubtotalKey> _keyCache =
                (MultiIndexTreeCache)ThreadCache.get(_CACHE_KEY, ()-> new MultiIndexTreeCache<AssistSubtotalKey>("AssistSubtotalKey", 100000));
        AssistSubtotalKey value = _keyCache.retrieval(assistValues, accountKey, currencyId);
        if (null != value) {
            return value;
        } else {
            return new AssistSubtotalKey(assistValues, accountKey, currencyId);
        }
    }

    /**
     * Empties the key cache of the current thread only.
     */
    public static void clearAll() {
        ((MultiIndexTreeCache)ThreadCache.get(_CACHE_KEY)).clearAll();
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    public AccountDistinctKey getAccountKey() {
        return accountKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssistSubtotalKey that = (AssistSubtotalKey) o;
        // Assist values and account key are compared directly, so they must be non-null. The
        // currency may be null, and two null currencies count as equal.
        return assistValues.equals(that.assistValues) &&
                accountKey.equals(that.accountKey) &&
                Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, accountKey, currencyId);
    }

    @Override
    public String toString() {
        return "AssistSubtotalKey{" +
                "assistValues=" + assistValues +
                ", accountKey=" + accountKey +
                ", currencyId=" + currencyId +
                '}';
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
