// Stand-in for the host platform: CollectionField, written from its callers.
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

/** The rows of an entry in a print data row. */
public class CollectionField extends Field {
    private final List<DataRowSet> value;
    public CollectionField(List<DataRowSet> value) { this.value = value; }
    @Override public Object getValue() { return value; }
}
