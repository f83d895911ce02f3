// Stand-in for the host platform: AbstractFormPlugin, written from its callers.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** Base of form plug-ins: the view, model and page cache it is bound to, and the listeners it adds. */
public abstract class AbstractFormPlugin implements IFormPlugin, IDataModelChangeListener, ClickListener, ItemClickListener {
    private IFormView view;
    private String pluginName;

    @Override public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }
    @Override public String getPluginName() { return pluginName != null ? pluginName : getClass().getName(); }
    @Override public void setPluginName(String pluginName) { this.pluginName = pluginName; }
    /** Lets the plug-in give the form another entity type (the bill plug-ins of the host ask it). */
    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) { }
    /** Listens to clicks on the controls of these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            if (view instanceof kd.bos.mvc.base.BaseView) ((kd.bos.mvc.base.BaseView) view).addClickListener(key, this);
            else if (view.getControl(key) != null) view.getControl(key).addClickListener(this);
        }
    }
    /** Listens to item clicks on the tool bars of these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            if (view instanceof kd.bos.mvc.base.BaseView) ((kd.bos.mvc.base.BaseView) view).addItemClickListener(key, this);
            else if (view.getControl(key) != null) view.getControl(key).addItemClickListener(this);
        }
    }
}
