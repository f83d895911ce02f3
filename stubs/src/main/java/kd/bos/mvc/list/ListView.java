// Stand-in for the host platform: ListView, written from its callers.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A plain list view with its bill list ("billlistap") and filter container ("filtercontainerap"); the rows selected in it and its filters are set by the caller. */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final IListModel listModel;
    private int refreshes;
    private kd.bos.entity.list.IListDataProvider provider;

    public ListView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
        String entityId = getBillFormId();
        addControl("billlistap", new kd.bos.list.BillList());
        addControl("filtercontainerap", new kd.bos.filter.FilterContainer()).setEntityType(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId));
        this.listModel = new IListModel() {
            public String getEntityId() { return entityId; }
            public kd.bos.entity.list.IListDataProvider getProvider() { return provider; }
        };
    }
    @Override public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }
    @Override public ControlFilters getControlFilters() { return controlFilters; }
    @Override public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    @Override public ListSelectedRowCollection getCurrentListAllRowCollection() { return allRows; }
    @Override public Object getFocusRowPkId() { return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue(); }
    @Override public void refresh() { refreshes++; }
    @Override protected String operateEntity() { return getBillFormId(); }
    @Override protected ListSelectedRowCollection selectedRows() { return selectedRows; }
    /** An operation of the list runs on the selected rows' bills. */
    @Override protected kd.bos.entity.operate.result.OperationResult executeOperation(kd.bos.entity.operate.DefaultEntityOperate op) {
        op.setOperateIds(new java.util.ArrayList<>(java.util.Arrays.asList(selectedRows.getPrimaryKeyValues())));
        return op.invokeOperation();
    }
    public int getRefreshCount() { return refreshes; }
    public IListModel getListModel() { return listModel; }
    public TreeListView getTreeListView() { return null; }
    public void setProvider(kd.bos.entity.list.IListDataProvider provider) { this.provider = provider; }
}
