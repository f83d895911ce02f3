// Stand-in for the host platform: BeforeCreateListColumnsArgs, written from its callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;
    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) { super(source); this.listColumns = listColumns == null ? new ArrayList<>() : listColumns; }
    public List<IListColumn> getListColumns() { return listColumns; }
    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) if (listFieldKey.equals(c.getListFieldKey())) return c;
        return null;
    }
}
