// Stand-in for the host platform: SettableArrayRow, written from its callers.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/** A row whose values can be set. */
public class SettableArrayRow extends AbstractRow {
    public SettableArrayRow(RowMeta rowMeta) {
        super(rowMeta, new Object[rowMeta.getFieldCount()]);
    }

    public SettableArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta, values != null && copy ? values.clone() : values);
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }
}
