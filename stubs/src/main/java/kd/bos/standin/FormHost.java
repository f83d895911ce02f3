// Stand-in for the host platform: FormHost, written from its callers.
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part for forms: creates a plug-in, binds it to a plain view and model for a form id
 * and fires its event methods. The view kind follows the plug-in: a bill plug-in gets a bill view
 * (its operations run on the server side), a list plug-in a list view, a report plug-in a report
 * view, any other a form view.
 * <pre>
 * FormHost&lt;VoucherEdit&gt; h = FormHost.of(VoucherEdit.class, "gl_voucher");
 * h.entry("entries", "account", "debitlocal").control("org", new BasedataEdit()).open();
 * h.model().setValue("debitlocal", BigDecimal.TEN, 0);   // fires propertyChanged on the plug-ins
 * h.click("btnok"); h.itemClick("tbmain", "bar_save");    // registered listeners get the events
 * h.view().getShown();                                     // "tip: ...", "confirm: ..." as shown
 * h.answer(MessageBoxResult.Yes);  h.closeChild(0, data);  // confirmCallBack / closedCallBack
 * </pre>
 */
public class FormHost<P extends IFormPlugin> {
    private final P plugin;
    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    private final BaseView view;

    private FormHost(P plugin, FormShowParameter parameter) {
        this.plugin = plugin;
        this.parameter = parameter;
        String formId = parameter.getFormId();
        if (plugin instanceof AbstractBillPlugIn) {
            model = new BillModel(formId);
            view = new BillView(parameter, model);
        } else if (plugin instanceof AbstractListPlugin) {
            model = new FormDataModel(formId);
            view = plugin instanceof AbstractTreeListPlugin ? new TreeListView(parameter, model) : new ListView(parameter, model);
        } else if (plugin instanceof AbstractReportFormPlugin) {
            model = new FormDataModel(formId);
            view = new ReportView(parameter, model);
        } else {
            model = new FormDataModel(formId);
            view = new FormView(parameter, model);
        }
        view.getPluginProxy().registerPlugIn(plugin);
        if (plugin instanceof kd.bos.entity.datamodel.IDataModelChangeListener) model.addDataModelChangeListener((kd.bos.entity.datamodel.IDataModelChangeListener) plugin);
        plugin.setView(view);
    }

    /** A host for a new instance of the plug-in class on the form id, with a show parameter of the view's kind. */
    public static <P extends IFormPlugin> FormHost<P> of(Class<P> pluginClass, String formId) {
        P p;
        try { p = pluginClass.getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        FormShowParameter sp = p instanceof AbstractBillPlugIn ? new BillShowParameter()
                : p instanceof AbstractListPlugin ? new ListShowParameter()
                : p instanceof AbstractReportFormPlugin ? new ReportShowParameter() : new FormShowParameter();
        sp.setFormId(formId);
        if (sp instanceof ListShowParameter) ((ListShowParameter) sp).setBillFormId(formId);
        return new FormHost<>(p, sp);
    }
    /** A host for a plug-in instance with the caller's show parameter (custom params, pk id, status...). */
    public static <P extends IFormPlugin> FormHost<P> of(P plugin, FormShowParameter parameter) { return new FormHost<>(plugin, parameter); }

    public P plugin() { return plugin; }
    public BaseView view() { return view; }
    public AbstractFormDataModel model() { return model; }
    public FormShowParameter parameter() { return parameter; }
    /** Declares an entry of the model and the fields its rows hold. */
    public FormHost<P> entry(String entryKey, String... fields) { model.declareEntry(entryKey, fields); return this; }
    /** Puts a control on the form. */
    public FormHost<P> control(String key, Control control) { view.addControl(key, control); return this; }
    /** Gives the model this data instead of a new object (or, for a bill with a pk id, the stored one). */
    public FormHost<P> data(DynamicObject dataEntity) { model.setDataEntity(dataEntity); return this; }

    /**
     * Opens the form: preOpenForm, initialize, registerListener, then the data (createNewData and
     * afterCreateNewData for new data, afterLoadData for given or stored data), beforeBindData and
     * afterBindData. Returns false when preOpenForm cancelled.
     */
    public boolean open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) { if (pre.getCancelMessage() != null) view.showTipNotification(pre.getCancelMessage()); return false; }
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!model.isDataLoaded() && pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId()));
            view.setStatus(parameter.getStatus() == OperationStatus.ADDNEW ? OperationStatus.EDIT : parameter.getStatus());
        }
        model.beginInit();
        if (model.isDataLoaded()) {
            plugin.afterLoadData(new EventObject(model));
        } else {
            BizDataEventArgs e = new BizDataEventArgs(model);
            plugin.createNewData(e);
            if (e.getDataEntity() instanceof DynamicObject) model.setDataEntity((DynamicObject) e.getDataEntity()); else model.createNewData();
            plugin.afterCreateNewData(new EventObject(model));
        }
        model.endInit();
        model.setDataChanged(false);
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return true;
    }

    public IDataModel getModel() { return model; }
    /** Clicks a control: its click listeners get beforeClick and click. */
    public void click(String key) { control(key).click(); }
    /** Clicks an item of a tool bar: its item click listeners get beforeItemClick and itemClick. */
    public void itemClick(String toolbarKey, String itemKey) { control(toolbarKey).itemClick(itemKey, itemKey); }
    private Control control(String key) {
        Control c = view.getControl(key);
        if (c == null) throw new IllegalArgumentException("no control " + key + " on " + parameter.getFormId());
        return c;
    }
    /** Answers the last confirmation the view showed: confirmCallBack on the plug-ins. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = view.getConfirmCallBack();
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l == null ? null : l.getCallBackId(), result);
        view.getPluginProxy().fire(p -> p.confirmCallBack(e));
    }
    /** Closes the index-th form this view opened, returning the data: closedCallBack on the plug-in its CloseCallBack names. */
    public void closeChild(int index, Object returnData) {
        List<FormShowParameter> forms = view.getShownForms();
        CloseCallBack cb = forms.get(index).getCloseCallBack();
        if (cb == null) return;
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, cb.getActionId(), returnData);
        view.getPluginProxy().fire(p -> { if (p == cb.getPlugin() || p.getClass().getName().equals(cb.getClassName())) p.closedCallBack(e); });
    }
}
