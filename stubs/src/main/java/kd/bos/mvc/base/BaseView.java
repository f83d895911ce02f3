// Stand-in for the host platform: BaseView, written from its callers.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.standin.OperationHost;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * A plain view of a form: its show parameter, model, page cache, controls by key and plug-ins.
 * What it would show on the client is recorded: {@link #getShown()} lists each message as
 * "kind: text" (tip, success, error, message, confirm, loading, url, download), and the forms it
 * opened, the data it returned and whether it closed can be read back.
 */
public class BaseView implements IFormView {
    protected final FormShowParameter formShowParameter;
    protected IDataModel model;
    protected final IPageCache pageCache;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> pendingClick = new HashMap<>();
    private final Map<String, List<ItemClickListener>> pendingItemClick = new HashMap<>();
    protected final FormViewPluginProxy pluginProxy;
    protected final IClientViewProxy clientProxy = new IClientViewProxy();
    protected IFormView parentView;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>(), enable = new HashMap<>();
    private ConfirmCallBackListener confirmCallBack;
    private Object returnData;
    private boolean closed;

    public BaseView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        if (formShowParameter.getStatus() != null) status = formShowParameter.getStatus();
        this.model = model;
        this.pageCache = new PageCache(formShowParameter.getPageId());
        this.pluginProxy = createPluginProxy();
        SessionManager.getCurrent().put(getPageId(), this);
    }
    protected FormViewPluginProxy createPluginProxy() { return new FormViewPluginProxy(); }

    @Override public String getPageId() { return formShowParameter.getPageId(); }
    @Override public String getEntityId() { return formShowParameter.getFormId(); }
    @Override public String getFormId() { return formShowParameter.getFormId(); }
    @Override public FormShowParameter getFormShowParameter() { return formShowParameter; }
    @Override public IDataModel getModel() { return model; }
    @Override public IPageCache getPageCache() { return pageCache; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }

    /** Puts a control on the form under its key; it gets the listeners added for the key before. */
    public <T extends Control> T addControl(String key, T control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        List<ClickListener> cl = pendingClick.remove(key);
        if (cl != null) cl.forEach(control::addClickListener);
        List<ItemClickListener> il = pendingItemClick.remove(key);
        if (il != null) il.forEach(control::addItemClickListener);
        return control;
    }
    /** A click listener on the control of the key (kept until the control is put on the form). */
    public void addClickListener(String key, ClickListener listener) {
        Control c = controls.get(key);
        if (c != null) c.addClickListener(listener); else pendingClick.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }
    /** An item click listener on the control of the key (kept until the control is put on the form). */
    public void addItemClickListener(String key, ItemClickListener listener) {
        Control c = controls.get(key);
        if (c != null) c.addItemClickListener(listener); else pendingItemClick.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }
    /** The control of the key: one put on the form, else the editor of the entity's field of that key (none for other keys). */
    @SuppressWarnings("unchecked")
    @Override public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && key != null) c = controls.get(key.toLowerCase());   // keys are lower case; callers may write "BillListAp"
        if (c == null && key != null) {   // a control the form does not hold: the plug-ins may give it
            kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(this, key);
            pluginProxy.fire(p -> p.onGetControl(e));
            c = e.getControl();
        }
        return (T) (c != null ? c : fieldControl(key));
    }
    private Control fieldControl(String key) {
        Object p = model == null || model.getDataEntityType() == null ? null : model.getDataEntityType().findProperty(key);
        if (p == null) return null;
        Control c = p instanceof EntryProp ? new EntryGrid() : p instanceof FlexProp ? new FlexEdit() : p instanceof MulBasedataProp ? new MulBasedataEdit()
                : p instanceof BasedataProp ? new BasedataEdit() : p instanceof ComboProp ? new ComboEdit() : p instanceof DateTimeProp ? new DateEdit() : new TextEdit();
        return addControl(key, c);
    }
    @SuppressWarnings("unchecked")
    @Override public <T> T getService(Class<?> serviceType) {
        if (serviceType.isInstance(pluginProxy)) return (T) pluginProxy;
        if (serviceType == IPageCache.class) return (T) pageCache;
        if (serviceType == IClientViewProxy.class) return (T) clientProxy;
        if (serviceType == kd.bos.service.ITimeService.class) return (T) new kd.bos.service.ITimeService.Default();
        if (serviceType == kd.bos.service.IUserService.class) return (T) new kd.bos.service.IUserService.Default();
        return null;
    }
    public FormViewPluginProxy getPluginProxy() { return pluginProxy; }
    public void setParentView(IFormView parentView) { this.parentView = parentView; }
    @Override public IFormView getParentView() {
        if (parentView == null && formShowParameter.getParentPageId() != null) return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        return parentView;
    }
    @Override public IFormView getMainView() { IFormView p = getParentView(); return p == null ? this : p.getMainView(); }
    @Override public IFormView getView(String pageId) { return SessionManager.getCurrent().getView(pageId); }
    @Override public IFormView getViewNoPlugin(String pageId) { return SessionManager.getCurrent().getViewNoPlugin(pageId); }

    /**
     * Visibility and enablement are only recorded for isVisible and isEnable; no control changes
     * and nothing is sent to the client.
     */
    @Override public void setVisible(Boolean visible, String... keys) { for (String k : keys) this.visible.put(k, visible); }
    @Override public void setEnable(Boolean enable, String... keys) { for (String k : keys) this.enable.put(k, enable); }
    @Override public void setEnable(Boolean enable, int rowIndex, String... keys) { for (String k : keys) this.enable.put(k + "#" + rowIndex, enable); }
    /** Whether a control was last set visible (null when never set). */
    public Boolean isVisible(String key) { return visible.get(key); }
    /** Whether a control (or "key#row" for an entry cell) was last set enabled (null when never set). */
    public Boolean isEnable(String key) { return enable.get(key); }
    /**
     * These do nothing in this stub, where the platform's view pushes the model's values to the
     * client.
     */
    @Override public void updateView() { }
    @Override public void updateView(String key) { }
    @Override public void updateView(String key, int rowIndex) { }
    /**
     * Metadata for a key with no control on the form is dropped, and nothing is sent to the
     * client.
     */
    @Override public void updateControlMetadata(String key, Map<String, Object> metadata) { Control c = controls.get(key); if (c != null) c.getProperties().putAll(metadata); }
    @Override public void createControlIndex(List<Control> controls) { for (Control c : controls) if (c.getKey() != null) addControl(c.getKey(), c); }
    /**
     * Does nothing here; the show parameter is not cached for the session.
     */
    @Override public void cacheFormShowParameter() { }

    /**
     * Opens nothing: the parameter is only recorded for getShownForms with its parent ids set, and
     * no view for its page id is created or put in SessionManager.
     */
    @Override public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getFormId());
        shownForms.add(parameter);
    }
    private void show(String kind, String text) { shown.add(kind + ": " + text); }
    @Override public void showMessage(String msg) { show("message", msg); }
    /**
     * The message type is ignored, so every such message is recorded with kind "message".
     */
    @Override public void showMessage(String msg, String detail, MessageTypes type) { show("message", detail == null ? msg : msg + " " + detail); }
    /**
     * The options are ignored, and the callback is only stored for getConfirmCallBack, not
     * invoked.
     */
    @Override public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack) { showMessage(msg, detail, type); confirmCallBack = callBack; }
    @Override public void showErrMessage(String errorCode, String msg) { show("error", msg + " " + errorCode); }
    @Override public void showConfirm(String msg, MessageBoxOptions options) { show("confirm", msg); }
    @Override public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) { show("confirm", msg); confirmCallBack = callBack; }
    /**
     * The confirm type and any button names are ignored.
     */
    @Override public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) { showConfirm(msg, options, callBack); }
    @Override public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) { showConfirm(msg, options, callBack); }
    @Override public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) { showConfirm(detail == null ? msg : msg + " " + detail, options, callBack); }
    @Override public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) { showConfirm(msg, detail, options, type, callBack); }
    @Override public void showTipNotification(String msg) { show("tip", msg); }
    /**
     * The delay is ignored.
     */
    @Override public void showTipNotification(String msg, int delay) { show("tip", msg); }
    @Override public void showSuccessNotification(String msg) { show("success", msg); }
    @Override public void showSuccessNotification(String msg, int delay) { show("success", msg); }
    @Override public void showErrorNotification(String msg) { show("error", msg); }
    @Override public void showOperationResult(OperationResult result) { showOperationResult(result, ""); }
    @Override public void showOperationResult(OperationResult result, String opName) {
        show(result.isSuccess() ? "success" : "error", (opName == null ? "" : opName) + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }
    @Override public void showLoading(LocaleString msg) { show("loading", String.valueOf(msg)); }
    @Override public void showLoading(LocaleString msg, int delay) { showLoading(msg); }
    /**
     * Hides nothing; the earlier "loading" entry stays in getShown.
     */
    @Override public void hideLoading() { }
    @Override public void download(String url) { show("download", url); }
    @Override public void openUrl(String url) { show("url", url); }
    @Override public void returnDataToParent(Object data) { returnData = data; }
    @Override public Object getReturnData() { return returnData; }
    @Override public void setReturnData(Object data) { returnData = data; }
    /** Closes the view: beforeClosed on the plug-ins, which may cancel. */
    @Override public void close() {
        kd.bos.form.events.BeforeClosedEvent e = new kd.bos.form.events.BeforeClosedEvent(this);
        pluginProxy.fire(p -> p.beforeClosed(e));
        // Only the flag read by isClosed is set: close does not remove the view from
        // SessionManager, and nothing reaches the parent view.
        if (!e.isCancel()) closed = true;
    }
    /**
     * Does nothing in this stub.
     */
    @Override public void sendFormAction(IFormView view) { }

    /**
     * Runs a form operation: the operation of the key (OperationHost.newFormOperate) is the source of
     * beforeDoOperation on the plug-ins; unless cancelled it runs, then afterDoOperation.
     */
    @Override public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, OperateOption.create()); }
    @Override public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        DefaultEntityOperate op = OperationHost.newFormOperate(operateEntity(), operateKey);
        op.setOption(option);
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        pluginProxy.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = executeOperation(op);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        pluginProxy.fire(p -> p.afterDoOperation(after));
        return result;
    }
    /** The entity the view's operations run on. */
    protected String operateEntity() { return getEntityId(); }
    /** The list rows an operation runs on; a form has none. */
    protected ListSelectedRowCollection selectedRows() { return new ListSelectedRowCollection(); }
    /** The operation itself; a plain form has no data to run it on, so it succeeds. */
    protected OperationResult executeOperation(DefaultEntityOperate op) { return new OperationResult(); }

    /** Messages shown, as "kind: text". */
    public List<String> getShown() { return shown; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<String> getOperations() { return operations; }
    public ConfirmCallBackListener getConfirmCallBack() { return confirmCallBack; }
    public boolean isClosed() { return closed; }
    public IClientViewProxy getClientProxy() { return clientProxy; }
}
