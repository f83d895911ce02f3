// Stand-in for the host platform: EntryGridBindDataEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;


public class EntryGridBindDataEvent extends EventObject {
    private final java.util.Map<String, Object> data;
    private final java.util.List<kd.bos.entity.datamodel.RowDataEntity> rows;
    public EntryGridBindDataEvent(Object source, java.util.Map<String, Object> data, java.util.List<kd.bos.entity.datamodel.RowDataEntity> rows) { super(source); this.data = data; this.rows = rows; }
    /** What is sent to the client: "rows" holds the rows' bind values. */
    public java.util.Map<String, Object> getData() { return data; }
    public java.util.List<kd.bos.entity.datamodel.RowDataEntity> getRows() { return rows; }
}
