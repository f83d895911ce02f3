/*
 * Turns a dataset row into a standalone row whose width matches a given RowMeta, so the row can be
 * kept in a list after the dataset cursor moves on.
 */
package kd.fi.gl.report.assistbalance.export;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;

public class AssistBalConverter implements IDatasetRowTypeConverter<Row> {
    @Override
    public Row convertTo(Context context, Row from) {
        // The context overload expects the row metadata under the key rowMeta.
        RowMeta rowMeta=(RowMeta)context.query("rowMeta");
        return convertTo(rowMeta,from);
    }
    /**
     * 按给定的rowMeta字段数复制from的前N列值，生成新的PersistedArrayRow
     */
    public Row convertTo(RowMeta rowMeta,Row from) {
        // Only the first N columns of the source row are copied, where N is the metadata field
        // count, so the source needs at least that many columns.
        int cols = rowMeta.getFieldCount();
        Object[] values = new Object[cols];
        for (int i = 0; i < cols; i++) {
            values[i] = from.get(i);
        }
        return new PersistedArrayRow(rowMeta, values, false);
    }
}
