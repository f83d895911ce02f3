// Stand-in for the host platform: Control, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A control of a form, by key; it keeps its listeners and what is set on it. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    protected final Map<String, Object> properties = new HashMap<>();

    public Control() { }
    public Control(String key) { this.key = key; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }
    /** What the plug-ins set on this control (text, url, items...), by name. */
    public Map<String, Object> getProperties() { return properties; }
    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
    public void addItemClickListener(ItemClickListener listener) { itemClickListeners.add(listener); }
    /** Clicks the control: the listeners' beforeClick, then click unless one cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) l.beforeClick(before);
        if (before.isCancel()) return;
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(new EventObject(this));
    }
    /** Clicks an item of this control (a tool bar button). */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) l.beforeItemClick(before);
        if (before.isCancel()) return;
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
    }
}
