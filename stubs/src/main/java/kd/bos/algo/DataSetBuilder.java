// Stand-in for the host platform: DataSetBuilder, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

/** Collects rows for a RowMeta and builds a DataSet of them. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(((AbstractRow) row).values());
    }

    public DataSet build() {
        return new ArrayDataSet(rowMeta, rows, true);
    }
}
