// Stand-in for the host platform: PersistedArrayRow, written from its callers.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/** A row that owns its values array. */
public class PersistedArrayRow extends AbstractRow {
    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta, copy ? values.clone() : values);
    }
}
