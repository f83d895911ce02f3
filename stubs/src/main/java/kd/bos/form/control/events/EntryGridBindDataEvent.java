// Stand-in for the host platform: EntryGridBindDataEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGridBindDataEvent extends EventObject {
    private final DynamicObjectCollection data;
    private final java.util.List<kd.bos.entity.datamodel.RowDataEntity> rows;
    public EntryGridBindDataEvent(Object source, DynamicObjectCollection data, java.util.List<kd.bos.entity.datamodel.RowDataEntity> rows) { super(source); this.data = data; this.rows = rows; }
    public DynamicObjectCollection getData() { return data; }
    public java.util.List<kd.bos.entity.datamodel.RowDataEntity> getRows() { return rows; }
}
