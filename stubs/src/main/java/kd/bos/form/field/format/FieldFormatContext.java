// Stand-in for the host platform: FieldFormatContext, written from its callers.
package kd.bos.form.field.format;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;

/** What formatting a page of rows needs: their type, the columns and the rows. */
public class FieldFormatContext {
    private final DynamicObjectType itemType;
    private final List<AbstractColumnDesc> columns;
    private final DynamicObjectCollection rows;
    private boolean forExport;
    private int perPageSize;
    public FieldFormatContext(DynamicObjectType itemType, List<AbstractColumnDesc> columns, DynamicObjectCollection rows) { this.itemType = itemType; this.columns = columns; this.rows = rows; }
    public DynamicObjectType getItemType() { return itemType; }
    public List<AbstractColumnDesc> getColumns() { return columns; }
    public DynamicObjectCollection getRows() { return rows; }
    public void setForExport(boolean forExport) { this.forExport = forExport; }
    public void setPerPageSize(int perPageSize) { this.perPageSize = perPageSize; }
}
