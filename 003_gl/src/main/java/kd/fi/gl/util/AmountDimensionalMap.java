/*
 * Tracks BigDecimal amounts per dimension key alongside one grand total, and compares two such
 * maps to report a single point of disagreement. Callers feed amounts through accumulate, which
 * adds each amount to every dimension given but counts it once in the total. differenceWith then
 * runs Guava's Maps.difference over the two internal maps using a numeric equivalence. The scaled
 * overloads round only what they return, never the stored values.
 */
package kd.fi.gl.util;

import com.google.common.base.Equivalence;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;

public class AmountDimensionalMap<K> {

    /**
     * Keys keep insertion order; an amount accumulated under several keys appears in each of them.
     */
    private final Map<K, BigDecimal> map = new LinkedHashMap<>(8);
    /**
     * Grows by each accumulated amount exactly once, so it differs from the sum of the map's
     * values whenever several dimensions are passed in one call.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    @SafeVarargs
    public final void accumulate(BigDecimal amount, K... dimension) {
        // Example: accumulate(10, "A", "B") then accumulate(5, "A") leaves A=15, B=10 and sum=25.
        // With no dimensions only sum moves; a key repeated in one call receives the amount twice.
        for (K d : dimension) {
            map.compute(d, (k, v) -> v == null ? amount : v.add(amount));
        }
        sum = sum.add(amount);
    }

    public BigDecimal getSum() {
        return sum;
    }

    /**
     * Rounds a copy half-up, e.g. 2.345 at scale 2 gives 2.35; the held sum keeps full precision.
     */
    public BigDecimal getSum(int scale) {
        return sum.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Reports at most one mismatch as (key, left value, right value). Keys present only here come
     * first, with ZERO on the right; then keys present only in rightMap, with ZERO on the left;
     * only then keys whose amounts differ. Empty means every key matches numerically.
     */
    public Optional<Triple<K, BigDecimal, BigDecimal>> differenceWith(AmountDimensionalMap<K> rightMap) {
        MapDifference<K, BigDecimal> mapDifference = Maps.difference(map, rightMap.map, new BigDecimalEquivalence());
        if (mapDifference.areEqual()) {
            return Optional.empty();
        } else {
            Iterator<Map.Entry<K, BigDecimal>> iteratorBuf;
            if ((iteratorBuf = mapDifference.entriesOnlyOnLeft().entrySet().iterator()).hasNext()) {
                Map.Entry<K, BigDecimal> next = iteratorBuf.next();
                return Optional.of(Triple.of(next.getKey(), next.getValue(), BigDecimal.ZERO));
            }
            if ((iteratorBuf = mapDifference.entriesOnlyOnRight().entrySet().iterator()).hasNext()) {
                Map.Entry<K, BigDecimal> next = iteratorBuf.next();
                return Optional.of(Triple.of(next.getKey(), BigDecimal.ZERO, next.getValue()));
            }
            // Reaching this point means neither one-sided view has entries, so the unequal
            // difference must contain a differing entry.
            Map.Entry<K, MapDifference.ValueDifference<BigDecimal>> next = mapDifference.entriesDiffering().entrySet().iterator().next();
            return Optional.of(Triple.of(next.getKey(), next.getValue().leftValue(), next.getValue().rightValue()));
        }
    }

    /**
     * Comparison still runs at full precision and only the reported values are rounded, so 1.001
     * against 1.002 at scale 2 is reported as (1.00, 1.00).
     */
    public Optional<Triple<K, BigDecimal, BigDecimal>> differenceWith(AmountDimensionalMap<K> rightMap, int scale) {
        MapDifference<K, BigDecimal> mapDifference = Maps.difference(map, rightMap.map, new BigDecimalEquivalence());
        if (mapDifference.areEqual()) {
            return Optional.empty();
        } else {
            Iterator<Map.Entry<K, BigDecimal>> iteratorBuf;
            if ((iteratorBuf = mapDifference.entriesOnlyOnLeft().entrySet().iterator()).hasNext()) {
                Map.Entry<K, BigDecimal> next = iteratorBuf.next();
                return Optional.of(Triple.of(next.getKey(), next.getValue().setScale(scale, RoundingMode.HALF_UP), BigDecimal.ZERO));
            }
            if ((iteratorBuf = mapDifference.entriesOnlyOnRight().entrySet().iterator()).hasNext()) {
                Map.Entry<K, BigDecimal> next = iteratorBuf.next();
                return Optional.of(Triple.of(next.getKey(), BigDecimal.ZERO, next.getValue().setScale(scale, RoundingMode.HALF_UP)));
            }
            Map.Entry<K, MapDifference.ValueDifference<BigDecimal>> next = mapDifference.entriesDiffering().entrySet().iterator().next();
            return Optional.of(Triple.of(next.getKey(), next.getValue().leftValue().setScale(scale, RoundingMode.HALF_UP), next.getValue().rightValue().setScale(scale, RoundingMode.HALF_UP)));
        }
    }

    /**
     * Treats amounts as equal by compareTo, so 1.0 and 1.00 match although BigDecimal.equals would
     * reject them.
     */
    private static class BigDecimalEquivalence extends Equivalence<BigDecimal> {

        @Override
        protected boolean doEquivalent(BigDecimal b1, BigDecimal b2) {
            return b1.compareTo(b2) == 0;
        }

        @Override
        protected int doHash(BigDecimal bigDecimal) {
            return bigDecimal.hashCode();
        }
    }
}
