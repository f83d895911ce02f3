// Stand-in for the host platform: F7SelectedList, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The list of values picked in an F7. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>(), removeAllListeners = new ArrayList<>();
    public void addItems(List<ValueTextItem> items) { this.items.addAll(items); }
    public List<ValueTextItem> getItems() { return items; }
    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) { removeListeners.add(l); }
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) { removeAllListeners.add(l); }
}
