// Stand-in for the host platform: SelectRowsEvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private final List<Integer> newRows;
    private final List<Integer> oldRows;
    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) { super(source); this.newRows = newRows; this.oldRows = oldRows; }
    public List<Integer> getOldRows() { return oldRows; }
    public List<Integer> getNewRows() { return newRows; }
}
