// Stand-in for the host platform: BasedataEdit, written from its callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A base-data field's editor: its F7 filters and listeners. */
public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Consumer<BizDataEventArgs>> basedataEditListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { beforeF7SelectListeners.add(l); }
    public void addBasedataEditListener(Consumer<BizDataEventArgs> l) { basedataEditListeners.add(l); }
    public void setQFilter(QFilter filter) { qFilters = new ArrayList<>(); if (filter != null) qFilters.add(filter); }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public List<QFilter> getQFilters() { return qFilters; }
    /**
     * Opens the F7 of a row: beforeF7Select on the listeners with a list show parameter; returns the
     * event (its filters, its show parameter, whether it was cancelled).
     */
    public BeforeF7SelectEvent f7Select(int row) {
        ListShowParameter p = new ListShowParameter();
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) l.beforeF7Select(e);
        return e;
    }
}
