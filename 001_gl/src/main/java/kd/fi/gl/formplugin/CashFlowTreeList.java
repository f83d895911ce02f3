/*
 * Drives a tree list of gl_cashflowitem records whose tree is scoped by an organization id kept in
 * the page cache under "org". filterContainerInit seeds that id from the first common filter's
 * default value, a search that picks a different organization replaces it, and refreshNode and the
 * new-button check read it back, rebuilding the tree filter each time. Copying a bill looks up the
 * source item's parent so the copy opens under the same node, and a "save" close callback
 * refreshes the tree. A wrapped data provider adds a checkitemhelp column joining each item's
 * assist type names.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CashFlowTreeList extends AbstractTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        ((TreeListModel) this.getTreeListView().getTreeModel()).getQueryParas().put("order", "number");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the billlistap list control.
        this.addClickListeners("billlistap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns();
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first init with no cached org seeds the org and tree filter; later inits keep
        // what the cache already holds.
        if (getPageCache().get("org") == null) {
            if (list.get(0).getDefaultValues().isEmpty()) {
                return;
            }
            // The first common filter column is read as the organization filter, and its first
            // default value is the org id as a string.
            String orgId = (String) list.get(0).getDefaultValues().get(0);
            if (StringUtils.isEmpty(orgId)) {
                return;
            }
            getPageCache().put("org", orgId);
            List<QFilter> tfilter = getTreeModel().getTreeFilter();
            // Clearing first leaves the createorg condition as the only tree filter.
            tfilter.clear();
            tfilter.add(new QFilter("createorg", "=", Long.parseLong(orgId)));
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        if (evt.getCurrentListSelectedRow() != null) {
            // The selected row's string form is parsed as the item's id, which is then used to
            // query that item's parent.
            String selectL = String.valueOf(evt.getCurrentListSelectedRow());
            QFilter[] qf = { new QFilter("id", "=", Long.valueOf(selectL)) };
            DynamicObjectCollection doc = QueryServiceHelper.query("kd.fi.gl.formplugin.CashFlowTreeList.listRowClick",
                "gl_cashflowitem", "parent", qf, null);
            // A parent of "0" is not cached; otherwise the parent id is stored under the selected
            // id, e.g. selecting 1001 whose parent is 1000 puts 1001 -> 1000 in the page cache.
            if (!doc.isEmpty() && !doc.get(0).getString("parent").equals("0")) {
                getPageCache().put(selectL, ((DynamicObject) doc.get(0)).getString("parent"));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("tblrefresh".equals(key)) {
            // Focusing the root moves the current node, so the previous node id is saved and
            // restored before the refresh, and the tree reloads with the same node current.
            Object curNode = this.getTreeModel().getCurrentNodeId();
            this.getTreeListView().focusRootNode();
            this.getTreeModel().setCurrentNodeId(curNode);
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // The new button is cancelled with a tip when no organization comes from either the filter
        // or the page cache.
        if ("tblnew".equalsIgnoreCase(itemKey)) {
            final Map<String, Object> container = getContainer();
            final Object useorgId = container.get("useorg");
            if (useorgId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织",
                    "CashFlowTreeList_0", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Prefers the filter container's selected "useorg.id" and falls back to the cached org, so the
     * "useorg" entry is null only when both are absent.
     */
    private Map<String, Object> getContainer() {
        final Map<String, Object> map = new HashMap<>();
        final FilterContainer fgv =
            (FilterContainer) (Object) this.getControl("filtercontainerap");
        final Map<String, Object> selectedValues = fgv.getSelectedValues();
        Object useorgId = selectedValues.get("useorg.id");
        if (useorgId == null) {
            useorgId = this.getPageCache().get("org");
        }
        map.put("useorg", useorgId);
        return map;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The tree is focused on its root before any organization change is applied.
        this.getTreeListView().focusRootNode();
        final Map<String, List<Object>> currentCommonFilters =
            args.getSearchClickEvent().getCurrentCommonFilter();
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
        if (currentCommonFilters != null && !currentCommonFilters.isEmpty()) {
            // The first value of the "Value" list is taken as the chosen organization; a null
            // value or one equal to the cached org returns early and leaves the tree filter and
            // fast filters unchanged.
            final Object org = currentCommonFilters.get("Value").get(0);
            if (org == null || org.equals(this.getPageCache().get("org"))) {
                return;
            }
            this.getPageCache().put("org", String.valueOf(org));
            final List<QFilter> tfilter = this.getTreeModel().getTreeFilter();
            tfilter.clear();
            tfilter.add(new QFilter("createorg", "=", org));
            // The fast filter entries of this search are cleared before the tree reloads for the
            // new organization.
            fastlist.clear();
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // With a cached org, the tree filter becomes the base-data filter of gl_cashflowitem for
        // that org, taken from "useorg.id" when the filter container has any selected value and
        // from the cache otherwise.
        if (getPageCache().get("org") != null) {
            final FilterContainer fgv =
                (FilterContainer) (Object) this.getControl("filtercontainerap");
            final Map<String, Object> selectedValues = fgv.getSelectedValues();
            Long org = null;
            if (selectedValues.isEmpty()) {
                org = Long.parseLong(getPageCache().get("org"));
            } else {
                org = Long.parseLong(String.valueOf(selectedValues.get("useorg.id")));
            }
            final List<QFilter> list = this.getTreeModel().getTreeFilter();
            list.clear();
            list.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org));
        } else {
            // Without a cached org, the tree filter is rebuilt from the list show parameter's
            // filters, leaving out any filter on the isleaf property.
            final List<QFilter> list = this.getTreeModel().getTreeFilter();
            list.clear();
            final List<QFilter> qs =
                ((ListShowParameter) this.getView().getFormShowParameter())
                    .getListFilterParameter().getQFilters();
            qs.stream().forEach(q -> {
                if (!q.getProperty().equals("isleaf")) {
                    list.add(q);
                }
            });
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Object iscopy = parameter.getCustomParams().get("iscopy");
        // Only a copy (custom param iscopy whose string form is "true") of exactly one distinct
        // selected record gets the parent handling below.
        if (!"true".equals(iscopy + "")) {
            return;
        }
        List<Object> selectedRows = this.getSelectedRow();
        if (selectedRows.size() != 1) {
            return;
        }
        long id = (long) selectedRows.get(0);
        DynamicObject cashflowItem = QueryServiceHelper.queryOne("gl_cashflowitem", "parent",
            new QFilter("id", "=", id).toArray());
        Map<String, Object> map = parameter.getCustomParams();
        // The tree's current node is set to the source item's parent, and tree_parent_id passes
        // the group property name and that node id so the copied bill is placed under the same
        // parent.
        long pid = cashflowItem.getLong("parent");
        ITreeModel treemodel = this.getTreeModel();
        treemodel.setCurrentNodeId(pid);
        Map<String, Object> parentInfo = new HashMap<>();
        parentInfo.put("key", treemodel.getGroupProp().getName());
        parentInfo.put("value", treemodel.getCurrentNodeId());
        map.put("tree_parent_id", parentInfo);
        parameter.setCustomParams(map);
        // The "save" action id is what closedCallBack checks to refresh the tree.
        parameter.setCloseCallBack(new CloseCallBack(this, "save"));
        parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("save".equals(key)) {
            Object data = this.getView().getReturnData();
            // The tree is refreshed from its root only when the closed bill returned the string
            // "save".
            if (!ObjectUtils.isEmpty(data) && "save".equals(data)) {
                this.getTreeListView().focusRootNode();
                this.getTreeListView().refreshTreeView();
            }
        }
    }

    /**
     * Collects the primary keys of the selected rows in order, skipping repeats, so several
     * selected rows of one record count as a single entry for the size check in beforeShowBill.
     */
    private List<Object> getSelectedRow() {
        BillList list = (BillList) (Object) this.getControl("billlistap");
        ListSelectedRowCollection cols = list.getSelectedRows();
        List<Object> colList = new ArrayList<>();
        for (int i = 0, size = cols.size(); i < size; i++) {
            Object pkValue = cols.get(i).getPrimaryKeyValue();
            if (!colList.contains(pkValue)) {
                colList.add(pkValue);
            }
        }
        return colList;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the list data provider so each page of rows also carries its assist type names.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dyos = super.getData(start, limit);
                if (!dyos.isEmpty()) {
                    DynamicObjectType dyt = dyos.get(0).getDynamicObjectType();
                    DataEntityPropertyCollection properties = dyt.getProperties();
                    // The checkitemhelp property is added to the dynamic type of the first row of
                    // the page so that set("checkitemhelp") can be called on the rows below.
                    DynamicSimpleProperty sp = new DynamicSimpleProperty("checkitemhelp", String.class, null);
                    properties.add(sp);

                }
                Map<Long, DynamicObject> cashflowitemMap = new HashMap<>();
                Map<Long, StringBuilder> checkitemhelpMap = new HashMap<>();
                for (DynamicObject dyo : dyos) {
                    cashflowitemMap.put(dyo.getLong("id"), dyo);
                }
                // One query covers every id on the page, returning one row per assist entry with
                // that entry's type name.
                try (DataSet dataset = QueryServiceHelper.queryDataSet("fi.gl_CashFlowTreeList",
                    "gl_cashflowitem","id,assistentry.asstypeid.name asstypename",
                    new QFilter("id", "in", cashflowitemMap.keySet()).toArray(),null)){
                    while(dataset.hasNext()){
                        Row row = dataset.next();
                        long id = row.getLong("id");
                        Object asstypename = row.get("asstypename");
                        StringBuilder sb = checkitemhelpMap.get(id);
                        // Entries without a type name add nothing to their item.
                        if(asstypename == null){//无辅助值
                            continue;
                        }
                        // Names are joined with a single backslash in query order, e.g. item 5
                        // with types A then B gets "A\B".
                        if(sb == null){
                            sb = new StringBuilder();
                            sb.append(asstypename);
                            checkitemhelpMap.put(id, sb);
                        }else{
                            sb.append("\\").append(asstypename);
                        }
                    }
                }
                for (DynamicObject dyo : dyos) {
                    long id = dyo.getLong("id");
                    StringBuilder sb = checkitemhelpMap.get(id);
                    // Items with no named assist entries keep checkitemhelp unset.
                    if (sb != null) {
                        dyo.set("checkitemhelp", sb.toString());
                    }
                }
                return dyos;
            }
        });
        // The custom provider is set before the base handler runs.
        super.beforeCreateListDataProvider(args);
    }

}
