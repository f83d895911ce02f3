/*
 * Stream collector that adds a sequence of keyed (original, local) amount maps into one map, used
 * to total the amounts recorded across period details.
 */
package kd.fi.gl.finalprocessing.info;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.common.Tuple;

public class AmortInfoSummaryCollector implements Collector<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> {
    @Override
    public Supplier<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> supplier() {
        return HashMap::new;
    }

    @Override
    public BiConsumer<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> accumulator() {
        // A key's first tuple is stored as it is, and later tuples for the same key are merged
        // into it by addition.
        return (result, map) -> {
            map.keySet().forEach(key -> {
                Tuple<BigDecimal, BigDecimal> amountBuf;
                if ((amountBuf = result.get(key)) == null) {
                    result.put(key, map.get(key));
                } else {
                    amountBuf.merge(map.get(key), BigDecimal::add, BigDecimal::add);
                }
            });
        };
    }

    @Override
    public BinaryOperator<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> combiner() {
        // Puts all of map2 over map1, keeping map2's tuple for keys found in both; streams call it
        // only when run in parallel.
        return (map1, map2) -> {
            map1.putAll(map2);
            return map1;
        };
    }

    @Override
    public Function<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> finisher() {
        return map -> map;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // With no characteristics declared, the stream still applies the identity finisher.
        return Collections.emptySet();
    }
}
