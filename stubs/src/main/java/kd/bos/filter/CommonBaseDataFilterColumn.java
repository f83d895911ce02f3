// Stand-in for the host platform: CommonBaseDataFilterColumn, written from its callers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ControlContext;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private ControlContext context;
    private boolean multi;
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    public void setContext(ControlContext context) { this.context = context; }
    public ControlContext getContext() { return context; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void addSetFilterListeners(Consumer<SetFilterEvent> l) { setFilterListeners.add(l); }
    public void initProperties() { }
    /** Asks the set-filter listeners for the filters of the column's F7. */
    public SetFilterEvent setFilter() {
        SetFilterEvent e = new SetFilterEvent(this, getFieldName(), null);
        for (Consumer<SetFilterEvent> l : setFilterListeners) l.accept(e);
        return e;
    }
}
