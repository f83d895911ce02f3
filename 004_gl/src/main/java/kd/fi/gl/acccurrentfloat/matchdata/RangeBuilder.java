/*
 * Splits sorted ids into contiguous ranges that share the same set of identifiers, then inverts
 * the result into identifier to ranges. feed collects each id's identifiers in a TreeMap so the
 * ids come out in ascending order. build walks them and merges runs with equal sets, and
 * buildReverseRetrivalMap calls build and regroups the ranges by identifier. build clears the
 * collected ids, so each round of feeding yields one result.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.fi.gl.exception.GLErrorCode;

public class RangeBuilder<F> {
    private static final String VOID = "void";
    /**
     * Maps an id to the identifiers fed for it. The TreeMap's ascending order is what makes
     * build's merge of adjacent ids correct.
     */
    private Map<Long, Set<F>> _treeMap = new TreeMap<>();

    /**
     * The set absorbs duplicate ids and duplicate identifiers.
     */
    public void feed(List<Long> ids, F identifier) {
        for (Long id : ids) {
            Set<F> value = _treeMap.get(id);
            if (value == null) {
                value = new HashSet<>();
                value.add(identifier);
                _treeMap.put(id, value);
            } else {
                value.add(identifier);
            }
        }
    }

    /**
     * Each range runs from the first id of a run up to, but not including, the next id with a
     * different set, so unfed ids between fed ones fall inside a range. The last run is closed at
     * its last id. From main: 1,2->{f1,f2}, 5->{f2} and 100->{f1} give [1,5), [5,100) and
     * [100,100].
     */
    private RangeMap<Long, Set<F>> build() {
        RangeMap<Long, Set<F>> rangeMap = TreeRangeMap.create();

        Set<F> lastIdentifier = Collections.EMPTY_SET;

        long rangeStart = -1;
        long curId = -1;
        for (Map.Entry<Long, Set<F>> entry : _treeMap.entrySet()) {
            curId = entry.getKey();
            // A rangeStart of -1 marks that no run has started yet.
            if (rangeStart == -1) {
                rangeStart = curId;
                lastIdentifier = entry.getValue();
            } else {
                Set<F> curIdentifier = entry.getValue();
                if (!curIdentifier.equals(lastIdentifier)) {
                    // 不一致的时候，需要把前一个identifier放进去
                    rangeMap.put(Range.closedOpen(rangeStart, curId), lastIdentifier);
                    // 并重新设置为当前的
                    rangeStart = curId;
                    lastIdentifier = curIdentifier;
                }
            }
        }

        // 放最后一个进去
        if (rangeStart != -1) {
            rangeMap.put(Range.closed(rangeStart, curId), lastIdentifier);
        }
        // After the clear, the next build or reverse-map call sees no ids.
        _treeMap.clear();
        return rangeMap;
    }

    public Map<F, Set<Range<Long>>> buildReverseRetrivalMap() {
        // Thrown when nothing was fed, and also on a second call after build has cleared the ids.
        if (_treeMap.isEmpty()) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        Map<F, Set<Range<Long>>> idToRangeMap = new HashMap<>(8);
        // 根据id的值，把id分区间
        RangeMap<Long, Set<F>> rangeMap = build();

        Map<Range<Long>, Set<F>> rintervalMap = rangeMap.asMapOfRanges();

        // 每个区间可对应多个F
        for (Map.Entry<Range<Long>, Set<F>> rangeEntry : rintervalMap.entrySet()) {
            Range<Long> range = rangeEntry.getKey();
            Set<F> fs = rangeEntry.getValue();
            // A range belongs to every identifier in its set, so the main example maps f1 to
            // {[1,5), [100,100]} and f2 to {[1,5), [5,100)}.
            for (F f : fs) {
                idToRangeMap.putIfAbsent(f, new HashSet<>(8));
                idToRangeMap.get(f).add(range);
            }
        }

        return idToRangeMap;
    }


    public static void main(String[] args) {
        RangeBuilder builder = new RangeBuilder();
        builder.feed(Arrays.asList(1L, 2L, 100L), "f1");
        builder.feed(Arrays.asList(1L, 2L, 5L), "f2");
        RangeMap<Long, Object> rangeMap = builder.build();
        System.out.println(rangeMap);


        RangeBuilder builder2 = new RangeBuilder();

        builder2.feed(Arrays.asList(1L, 2L, 100L), "f1");
        builder2.feed(Arrays.asList(1L, 2L, 5L), "f2");

        System.out.println(builder2.buildReverseRetrivalMap());


    }
}
