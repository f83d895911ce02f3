// Stand-in for the host platform: ListView, written from its callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * A plain list view with its bill list ("billlistap") and filter container ("filtercontainerap").
 * The rows selected in the bill list (set by the caller) are the view's; its operations run on them.
 */
public class ListView extends FormView implements IListView {
    private final BillList billList = new BillList();
    private final ControlFilters controlFilters = new ControlFilters();
    private final IListModel listModel;
    private IListDataProvider provider;

    public ListView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
        String entityId = getBillFormId();
        billList.setBillFormId(entityId);
        addControl("billlistap", billList);
        addControl("toolbarap", new kd.bos.form.control.Toolbar() {
            /** The list's tool bar hands its clicks to all the list's plug-ins, listening or not. */
            @Override public void itemClick(String itemKey, String operationKey) {
                for (kd.bos.form.plugin.IFormPlugin p : getPluginProxy().getPlugIns())
                    if (p instanceof kd.bos.form.control.events.ItemClickListener && !itemClickListeners.contains(p)) addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                super.itemClick(itemKey, operationKey);
            }
        });
        addControl("filtercontainerap", new FilterContainer()).setEntityType(EntityMetadataCache.getDataEntityType(entityId));
        this.listModel = new IListModel() {
            public String getEntityId() { return entityId; }
            public IListDataProvider getProvider() { return provider; }
        };
    }
    @Override public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }
    @Override public ControlFilters getControlFilters() { return controlFilters; }
    @Override public ListSelectedRowCollection getSelectedRows() { return billList.getSelectedRows(); }
    @Override public ListSelectedRowCollection getCurrentListAllRowCollection() { return billList.getCurrentListAllRowCollection(); }
    @Override public Object getFocusRowPkId() { return billList.getFocusRowPkId(); }
    @Override public void refresh() { billList.refresh(); }
    @Override protected String operateEntity() { return getBillFormId(); }
    @Override protected ListSelectedRowCollection selectedRows() { return getSelectedRows(); }
    /** An operation of the list runs on the selected rows' bills. */
    @Override protected OperationResult executeOperation(DefaultEntityOperate op) {
        op.setOperateIds(new ArrayList<>(Arrays.asList(getSelectedRows().getPrimaryKeyValues())));
        return op.invokeOperation();
    }
    public IListModel getListModel() { return listModel; }
    /**
     * This stub always gives null; the platform's ListView gives the tree list view when the list
     * has a tree.
     */
    public TreeListView getTreeListView() { return null; }
    public void setProvider(IListDataProvider provider) { this.provider = provider; }
}
