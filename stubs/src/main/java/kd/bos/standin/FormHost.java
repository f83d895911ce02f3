// Stand-in for the host platform: FormHost, written from its callers.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.plugin.FormViewPluginProxy;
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
 * The host's part for forms: creates a plug-in, binds it (and any more plug-ins of the form) to a
 * plain view and model for a form id and fires their event methods. The view kind follows the
 * plug-in or the show parameter: bill (its operations run on the server side), list, report, else
 * a form view.
 * <pre>
 * FormHost&lt;VoucherEdit&gt; h = FormHost.of(VoucherEdit.class, "gl_voucher");
 * h.entry("entries", "account", "debitlocal").control("org", new BasedataEdit()).open();
 * h.model().setValue("debitlocal", BigDecimal.TEN, 0);   // fires propertyChanged on the plug-ins
 * h.click("btnok"); h.itemClick("tbmain", "bar_save");    // registered listeners get the events
 * h.view().getShown();                                     // "tip: ...", "confirm: ..." as shown
 * h.answer(MessageBoxResult.Yes);  h.closeChild(0, data);  // confirmCallBack / closedCallBack
 * FormHost&lt;P2&gt; child = FormHost.of(new P2(), h.view().getShownForms().get(0)); child.open(); ...; child.closeTo(h);
 * h.view().invokeOperation("save");                        // before/afterDoOperation around the operation
 * list.listData("id, billno", 0, 50);                      // list: setFilter, data provider, getData
 * ((ReportView) rpt.view()).setDataPlugin(new XxxRpt()); ((ReportView) rpt.view()).search();  // report query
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
        if (plugin instanceof AbstractBillPlugIn || parameter instanceof BillShowParameter) {
            model = new BillModel(formId);
            view = new BillView(parameter, model);
        } else if (plugin instanceof AbstractListPlugin || parameter instanceof ListShowParameter) {
            model = new FormDataModel(formId);
            view = plugin instanceof AbstractTreeListPlugin ? new TreeListView(parameter, model) : new ListView(parameter, model);
        } else if (plugin instanceof AbstractReportFormPlugin || parameter instanceof ReportShowParameter) {
            model = new FormDataModel(formId);
            view = new ReportView(parameter, model);
        } else {
            model = new FormDataModel(formId);
            view = new FormView(parameter, model);
        }
        plugIn(plugin);
    }

    /** Binds one more plug-in to the form (a form has its plug-ins in order; each event goes to all). */
    public FormHost<P> plugIn(IFormPlugin more) {
        view.getPluginProxy().registerPlugIn(more);
        if (more instanceof IDataModelChangeListener) model.addDataModelChangeListener((IDataModelChangeListener) more);
        more.setView(view);
        return this;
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
    /** Puts controls of one class on the form, one per key. */
    public FormHost<P> controls(Class<? extends Control> type, String... keys) {
        try { for (String k : keys) view.addControl(k, type.getDeclaredConstructor().newInstance()); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        return this;
    }
    /** Gives the model this data instead of a new object (or, for a bill with a pk id, the stored one). */
    public FormHost<P> data(DynamicObject dataEntity) { model.setDataEntity(dataEntity); return this; }

    /**
     * Opens the form: preOpenForm, loadCustomControlMetas, initialize, registerListener, getEntityType, then the data (createNewData and
     * afterCreateNewData for new data, afterLoadData for given or stored data), beforeBindData and
     * afterBindData. Values set from afterCreateNewData on raise propertyChanged. Returns false when
     * preOpenForm cancelled.
     */
    public boolean open() {
        FormViewPluginProxy all = view.getPluginProxy();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        all.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) { if (pre.getCancelMessage() != null) view.showTipNotification(pre.getCancelMessage()); return false; }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);   // while the form's metadata loads: its source is the show parameter
        all.fire(p -> p.loadCustomControlMetas(metas));
        all.fire(IFormPlugin::initialize);
        all.fire(p -> p.registerListener(new EventObject(view)));
        GetEntityTypeEventArgs type = new GetEntityTypeEventArgs(model, model.getDataEntityType());   // the model asks for the form's entity type before its data
        all.fire(AbstractFormPlugin.class, p -> p.getEntityType(type));
        if (type.getNewEntityType() != null) model.setDataEntityType(type.getNewEntityType());
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!model.isDataLoaded() && pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId()));
            view.setStatus(parameter.getStatus() == OperationStatus.ADDNEW ? OperationStatus.EDIT : parameter.getStatus());
        }
        if (model.isDataLoaded()) {
            all.fire(p -> p.afterLoadData(new EventObject(model)));
        } else {
            BizDataEventArgs e = new BizDataEventArgs(model);
            model.beginInit();
            all.fire(p -> p.createNewData(e));
            // else the new data the model already holds, with the form's default values the caller put in before opening
            model.setDataEntity(e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity() : model.getDataEntity());
            model.endInit();
            all.fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        model.setDataChanged(false);
        all.fire(p -> p.beforeBindData(new EventObject(view)));
        all.fire(p -> p.afterBindData(new EventObject(view)));
        return true;
    }


    /**
     * For a list plug-in: the list's query as the host runs it. beforeCreateListDataProvider may give
     * the data provider (else the plain one queries the list's entity), setFilter (its source the
     * bill list) gives the filters (with the show parameter's), then the provider's getData for the page.
     */
    public DynamicObjectCollection listData(String selectFields, int start, int limit) {
        AbstractListPlugin lp = (AbstractListPlugin) plugin;
        String entityId = ((ListView) view).getBillFormId();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view.getControl("billlistap") != null ? view.getControl("billlistap") : view); // the list control fires it
        lp.beforeCreateListDataProvider(args);
        IListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        ((ListView) view).setProvider(provider);
        SetFilterEvent sf = new SetFilterEvent(view.getControl("billlistap"), null, new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters()));
        if (view.getControl("billlistap") instanceof kd.bos.list.BillList) sf.setMainOrgQFilter(((kd.bos.list.BillList) view.getControl("billlistap")).getMainOrgQFilter());  // the list's main org
        lp.setFilter(sf);
        QueryBuilder qb = provider.getQueryBuilder() == null ? new QueryBuilder() : provider.getQueryBuilder();
        qb.setEntityType(EntityMetadataCache.getDataEntityType(entityId));
        qb.setSelectFields(selectFields);
        // the list's columns are the selected fields
        if (qb.getVisibleSelectFieldList().isEmpty()) for (String f : selectFields.split(",")) qb.getVisibleSelectFieldList().add(new kd.bos.entity.datamodel.ListField(f.trim()));
        qb.setFilters(sf.getMergeQFilters().toArray(new QFilter[0]));
        qb.setOrderBys(sf.getOrderBy());
        if (qb.getReturnEntityType() == null) qb.setReturnEntityType(new kd.bos.entity.MainEntityType(entityId));
        qb.setStart(start);
        qb.setLimit(limit);
        provider.setQueryBuilder(qb);
        provider.setListFields(new ArrayList<>(qb.getVisibleSelectFieldList()));   // the list's columns, which the provider may add to
        return provider.getData(start, limit);
    }
    /** Clicks a control (a button when the form has none of the key): its click listeners get beforeClick and click. */
    public void click(String key) { controlOf(key, new kd.bos.form.control.Button()).click(); }
    /** Clicks an item of a tool bar (a new one when the form has none of the key): its item click listeners get beforeItemClick and itemClick. */
    public void itemClick(String toolbarKey, String itemKey) { controlOf(toolbarKey, new kd.bos.form.control.Toolbar()).itemClick(itemKey, itemKey); }
    private Control controlOf(String key, Control orNew) {
        Control c = view.getControl(key);
        return c != null ? c : view.addControl(key, orNew);
    }
    /** Answers the last confirmation the view showed: confirmCallBack on the plug-in its listener names (on all when it names none). */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = view.getConfirmCallBack();
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l == null ? null : l.getCallBackId(), result);
        view.getPluginProxy().fire(p -> { if (l == null || l.getPlugin() == null || l.getPlugin() == p) p.confirmCallBack(e); });
    }
    /** Closes the index-th form this view opened, returning the data: closedCallBack on the plug-in its CloseCallBack names. */
    public void closeChild(int index, Object returnData) { closed(view, view.getShownForms().get(index).getCloseCallBack(), returnData); }
    /** Closes this form, opened by the parent host's form: the parent's plug-in gets closedCallBack with the data this form returned. */
    public void closeTo(FormHost<?> parent) {
        view.close();
        closed(parent.view, parameter.getCloseCallBack(), view.getReturnData());
    }
    private static void closed(BaseView parentView, CloseCallBack cb, Object returnData) {
        if (cb == null) return;
        ClosedCallBackEvent e = new ClosedCallBackEvent(parentView, cb.getActionId(), returnData);
        parentView.getPluginProxy().fire(p -> { if (p == cb.getPlugin() || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) p.closedCallBack(e); });
    }
}
