/*
 * Interns group keys built from assist values, special assist values, currency and measure unit,
 * so that equal combinations share one object. retrievalFromCacheOrBuild turns the parts into an
 * ordered list of lookup factors and queries a MultiIndexTreeCache held in ThreadCache. It builds
 * and registers a new key only on a miss, and clearAll empties that same cache. Equality and
 * hashing use all four parts.
 */
package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.MultiIndexTreeCache;

public class TreeGroupKey {

    private static final String _CACHE_KEY = "fi.gl.assistbalance.treegroupkey.cache";
    private final List<Object> assistValues;
    private final List<Long> comAssistValues;
    private final Long measureUnitId;
    private final Long currencyId;
    /**
     * Incremented by the private constructor, which only retrievalFromCacheOrBuild calls, so it
     * counts cache misses; it is static and shared by every thread.
     */
    public static int INIT_COUNT = 0;


    private TreeGroupKey(List<Object> assistValues, List<Long> comAssistValues, Long currencyId, Long measureUnitId) {
        // A key must have assist values; null is rejected with KDBizException.
        if (null == assistValues) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        this.assistValues = assistValues;
        this.comAssistValues = comAssistValues;
        this.currencyId = currencyId;
        this.measureUnitId = measureUnitId;
        INIT_COUNT++;
    }


    static TreeGroupKey retrievalFromCacheOrBuild(List<Object> assistValues, List<Long> comAssistValues, Long currencyId, Long measureUnitId) {
        // Gets the cache stored under _CACHE_KEY, creating it on first use with the name
        // TreeGroupKey and a size argument of 100000.
        MultiIndexTreeCache<TreeGroupKey> _keyCache = ThreadCache.get(_CACHE_KEY, () -> new MultiIndexTreeCache<>("TreeGroupKey", 100000));
        // 构造查询因子，供 MultiIndexTreeCache 树查询
        List<Object> _factors = new ArrayList<>(6);
        _factors.addAll(assistValues);
        // An empty special assist list and a null currency or unit add no factor; e.g. assist [A,
        // B], no special assist, currency 7 and no unit give factors [A, B, 7].
        if (!CollectionUtils.isEmpty(comAssistValues)) {
            _factors.addAll(comAssistValues);
        }
        if (null != currencyId) {
            _factors.add(currencyId);
        }
        if (null != measureUnitId) {
            _factors.add(measureUnitId);
        }
        TreeGroupKey value = _keyCache.retrieval(_factors.toArray());
        if (null != value) {
            return value;
        } else {
            // On a miss the new key is stored under the same factors, so the next call with these
            // parts returns this instance.
            TreeGroupKey treeGroupKey = new TreeGroupKey(assistValues, comAssistValues, currencyId, measureUnitId);
            ((MultiIndexTreeCache<TreeGroupKey>) ThreadCache.get(_CACHE_KEY))
                    .addData(treeGroupKey, _factors.toArray());
            return treeGroupKey;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreeGroupKey groupKey = (TreeGroupKey) o;
        return assistValues.equals(groupKey.assistValues) &&
                Objects.equals(comAssistValues, groupKey.comAssistValues) &&
                Objects.equals(measureUnitId, groupKey.measureUnitId) &&
                Objects.equals(currencyId, groupKey.currencyId);
    }

    @Override
    public String toString() {
        return "TreeGroupKey{" +
                "assistValues=" + assistValues +
                "comAssistValues=" + comAssistValues +
                ", measureUnitId=" + measureUnitId +
                ", currencyId=" + currencyId +
                '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, comAssistValues, measureUnitId, currencyId);
    }


    public List<Object> getAssistValues() {
        return assistValues;
    }

    public List<Long> getComAssistValues() {
        return comAssistValues;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }


    /**
     * Empties the cache entry that retrievalFromCacheOrBuild creates under _CACHE_KEY.
     */
    public static void clearAll() {
        ((MultiIndexTreeCache<?>) ThreadCache.get(_CACHE_KEY)).clearAll();
    }
}
