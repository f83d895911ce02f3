/*
 * Identifies a tree-group aggregation by its assist values and an optional measure unit.
 * retrievalFromCacheOrBuild turns a TreeGroupKey into these factors and looks them up in a
 * per-thread cache. On a miss it builds the key and stores it under the same factors. Repeated
 * calls in one thread with equal values therefore return one shared instance until clearAll
 * empties that cache.
 */
package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * for treeGroup cache key:
 * assistValues, measureUnitId
 */
public class BalanceAggregateKey {
    private static final String _CACHE_KEY = "fi.gl.assistbalance.balanceaggregatekey.cache";

    /**
     * Raised once per constructed key; the constructor is called only on a cache miss, so this
     * counts misses.
     */
    public static int INIT_COUNT = 0;
    private final List<Object> assistValues;
    private final Long measureUnitId;

    private BalanceAggregateKey(TreeGroupKey treeGroupKey) {
        this.INIT_COUNT++;
        this.assistValues = treeGroupKey.getAssistValues();
        this.measureUnitId = treeGroupKey.getMeasureUnitId();
    }

    public static BalanceAggregateKey retrievalFromCacheOrBuild(TreeGroupKey treeGroupKey) {

        MultiIndexTreeCache<BalanceAggregateKey> _keyCache =
                (MultiIndexTreeCache)ThreadCache.get(_CACHE_KEY, ()-> new MultiIndexTreeCache<BalanceAggregateKey>("BalanceAggregateKey", 100000));
        // The factors are the assist values in order, followed by the measure unit only when it is
        // non-null: values [A, B] with unit 7 give [A, B, 7], and with no unit just [A, B].
        List<Object> _factors = new ArrayList<>(6);
        _factors.addAll(treeGroupKey.getAssistValues());
        if (null != treeGroupKey.getMeasureUnitId()) {
            _factors.add(treeGroupKey.getMeasureUnitId());
        }
        Object[] factorArray = _factors.toArray();
        BalanceAggregateKey value = _keyCache.retrieval(factorArray);
        if (null != value) {
            return value;
        }

        // Storing the new key under the same factor array makes the next lookup with equal factors
        // a hit.
        BalanceAggregateKey aggregateKey = new BalanceAggregateKey(treeGroupKey);
        ((MultiIndexTreeCache)ThreadCache.get(_CACHE_KEY)).addData(aggregateKey, factorArray);
        return aggregateKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BalanceAggregateKey that = (BalanceAggregateKey) o;
        // The measure unit is compared null-safely, matching its optional place among the cache
        // factors.
        return assistValues.equals(that.assistValues) &&
                Objects.equals(measureUnitId, that.measureUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, measureUnitId);
    }

    @Override
    public String toString() {
        return "BalanceAggregateKey{" +
                "assistValues=" + assistValues +
                ", measureUnitId=" + measureUnitId +
                '}';
    }

    public static void clearAll() {
        ((MultiIndexTreeCache)ThreadCache.get(_CACHE_KEY)).clearAll();
    }

}
