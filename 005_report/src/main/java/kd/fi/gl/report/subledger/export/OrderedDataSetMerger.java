/*
 * Merges several sorted DataSets into one sorted row stream. The iterator keeps at most one
 * buffered row per source in a TreeMap, returns the smallest, and then refills only from the
 * source that row came from. Each row is copied into an array drawn from the shared
 * RecyclableRowStorage, which the constructor opens once for every source's meta. Output is sorted
 * only if every source is already sorted by the basic comparator.
 */
package kd.fi.gl.report.subledger.export;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.gl.report.export.RecyclableRowStorage;

/**
 * 类似这样的效果: Iterator.sorted(iter1,iter2, ...)
 */
public class OrderedDataSetMerger {

    private final List<DataSet> sources;
    private final Comparator<Row> comparator;

    private final RecyclableRowStorage rowStorage;


    public OrderedDataSetMerger(List<DataSet> sources, Comparator<Row> basicComparator, RecyclableRowStorage rowStorage) {
        this.sources = sources;

        // Rows that compare equal are then ordered by the difference of their RowMeta hash codes,
        // so equal rows from sources with different metas do not replace each other as TreeMap
        // keys.
        this.comparator = (r1, r2) -> {
            int res = basicComparator.compare(r1, r2);
            return (res == 0) ? ((AbstractRow)r1).getRowMeta().hashCode() - ((AbstractRow)r2).getRowMeta().hashCode() : res;
        };
        this.rowStorage = rowStorage; // to convert rows
        // Requires SubLedgerQueryContext.getCurrent() to be set, because its batch size sizes each
        // storage.
        sources.forEach(ds -> rowStorage.openStorage(ds.getRowMeta(), SubLedgerQueryContext.getCurrent().getBatchSize()));
    }

    public Iterator<Row> getIterator() {
        return new MyMergerIterator();
    }


    private class MyMergerIterator implements Iterator<Row> {

        private final TreeMap<Row, DataSet> rowTree = new TreeMap<>(comparator);

        public MyMergerIterator() {
        }

        @Override
        public boolean hasNext() {
            return !rowTree.isEmpty() || sources.stream().anyMatch(DataSet::hasNext);
        }

        @Override
        public Row next() {
            if (!hasNext()) {
                throw new IllegalStateException("iterator has come to the very end.");
            }
            // On the first call the tree is seeded with one row from each non-empty source.
            if (rowTree.isEmpty()) {
                sources.stream().filter(DataSet::hasNext).forEach(sourceDS -> {
                    DataSet set = rowTree.put(persist((AbstractRow)sourceDS.next()), sourceDS);
                });
            }
            Map.Entry<Row, DataSet> firstEntry = rowTree.pollFirstEntry();
            DataSet source = firstEntry.getValue();
            // Only the source just taken from is advanced, which keeps at most one row per source
            // in the tree.
            if (source.hasNext()) {
                rowTree.put(persist((AbstractRow) source.next()), source);
            }
            return firstEntry.getKey();
        }


        private Row persist(AbstractRow row){
            return new PersistedArrayRow(row.getRowMeta(), defaultConvertValues(row), false);
        }


        private Object[] defaultConvertValues(AbstractRow row) {
            Object[] storage = rowStorage.useOne(row.getRowMeta());
            int len = row.size();
            for (int i = 0; i < len; i++) {
                storage[i] = row.get(i);
            }
            return storage;
        }


    }


}
