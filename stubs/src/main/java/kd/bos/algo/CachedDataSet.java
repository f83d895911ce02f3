// Stand-in for the host platform: CachedDataSet, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.dataset.PersistedArrayRow;

/** The rows of a DataSet kept under an id (see Algo.getCacheDataSet), read by pages. */
public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to limit rows from start (0-based). */
    public List<Row> getList(int start, int limit) {
        List<Row> l = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && l.size() < limit; i++) {
            l.add(new PersistedArrayRow(rowMeta, rows.get(i), false));
        }
        return l;
    }

    /** A DataSet over copies of the cached rows. */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        List<Object[]> l = new ArrayList<>();
        rows.forEach(r -> l.add(r.clone()));
        return new ArrayDataSet(rowMeta, l);
    }

    public static class Builder {
    }
}
