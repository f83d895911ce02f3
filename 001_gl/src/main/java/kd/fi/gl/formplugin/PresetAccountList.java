/*
 * Drives the list of preset cash-flow records (gl_presetcashflowitem), whose left tree shows
 * gl_cashflowitem nodes. When the filter panel opens, it fills the organisation combo with the
 * orgs the user may view and picks a default org. It then fills the account-table combo with the
 * enabled tables of that org and its superiors, and keeps these choices in page-cache keys so they
 * survive a refresh. setFilter limits the list to records for the selected node's leaves within
 * the org hierarchy and chosen account table, and keeps one record per group long number.
 * getContainer reads the current org and account-table filter values, which the toolbar,
 * hyperlink, bill-opening and delete paths pass on to the preset form or operation.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.PresetCashItemUtilOfNoCache;

/**
 * Also registered as a before-F7 listener on the filter container, so beforeF7Select runs for the
 * container's reference fields in addition to filterContainerBeforeF7Select.
 */
public class PresetAccountList extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Page-cache key for the account table id last made the default or searched;
     * filterContainerInit reuses it only while it is still among the current org's tables.
     */
    private static final String ACCOUNTTABLEID = "accounttableid";
    /**
     * Id of the tree's root node; the tree is reset to it whenever the tree filter is rebuilt, and
     * itemClick refuses to preset when it is the selected node.
     */
    private static final String ROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    // 借贷方科目
    private final static String[] ACCTKEYS = new String[] {"debitacct", "creditacct"};

    /**
     * Org id picked as default in filterContainerInit; the search handler compares against it to
     * decide whether the tree must be refiltered, and refreshNode falls back to it when the filter
     * holds no org.
     */
    private String selectedorg;

    /**
     * Filter field keys; getContainer reads values under these keys and
     * filterContainerBeforeF7Select switches on them.
     */
    private static final String ACCOUNTTABLE_ID = "accounttable.id";
    private static final String ACCOUNTTABLE_NUMBER = "accounttable.number";
    private static final String CREATEORG_ID = "createorg.id";

    @Override
    public void initialize() {
        super.initialize();
        ((TreeListModel)this.getTreeListView().getTreeModel()).getQueryParas().put("order", "number");// 排序
    }

    public void initTreeToolbar(EventObject e) {
        GroupProp prop = this.getTreeListView().getTreeModel().getGroupProp();
        if (!(prop instanceof ParentBasedataProp)) {
            // The include-lower checkbox and the tree's add, edit and delete buttons are only kept
            // when the tree is grouped by a parent-based basedata property.
            this.getView().setVisible(false, new String[] {"iscontainlower", "btnnew", "btnedit", "btndel"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = getControl("filtercontainerap");
        // Without this registration beforeF7Select would never be called for the container's org
        // field.
        fc.addBeforeF7SelectListener(this);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The org and account-table columns are found by their display field names; if a name
        // appears more than once, the last matching column wins.
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        String defaultAccTableId = null;
        // 找到使用组织及科目表字段
        FilterColumn accounttable = null, useorg = null;
        for (FilterColumn filterColumn : columnList) {
            if ("accounttable.name".equals(filterColumn.getFieldName())) {
                accounttable = filterColumn;
            }
            if ("createorg.name".equals(filterColumn.getFieldName())) {
                useorg = filterColumn;
            }
        }
        // In lookup mode the combos and defaults are left as the framework sets them.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // 非查找模式下才设置组织及科目表的下拉项和默认值
        if (!listShowParameter.isLookUp() && null != accounttable) {
            // 使用组织
            String entityType = listShowParameter.getBillFormId();

            IPageCache pageCache = this.getPageCache();
            // The permitted org list is kept as JSON in the page cache, so the permission and
            // org-structure queries run only on the first call; each entry is a two-element list
            // of org id then org name, the same shape that filterContainerBeforeF7Select reads.
            String colString = pageCache.get("alluseorgs");
            List<List<Object>> col = new ArrayList<List<Object>>();
            if (colString == null) {
                col = this.getAllUseOrg(entityType);
                colString = SerializationUtils.toJsonString(col);
                pageCache.put("alluseorgs", colString);
            } else {
                col = SerializationUtils.fromJsonStringToList(colString, col.getClass());
            }
            // 设置下拉列表
            List<ComboItem> combos = new ArrayList<ComboItem>(col.size());
            // Each combo item shows the name at index 1 and stores the id at index 0 as a string;
            // null entries are skipped.
            for (List<Object> org : col) {
                if (org == null) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(String.valueOf(org.get(1))));
                item.setValue(String.valueOf(org.get(0)));
                combos.add(item);
            }

            // The default is worked out before checking for the org column, but it is only used
            // when that column exists.
            String defaultOrg = this.getDefaultUseOrg(col);

            if (useorg == null) {
                // With no org column, no account-table combo or default is set either.
                return;
            }
            ((CommonFilterColumn)useorg).setComboItems(combos);
            // "createOrg" is written below and again on search, so after a refresh the last
            // searched org takes precedence over the login-org default.
            String createOrg = getPageCache().get("createOrg");
            if (StringUtils.isEmpty(createOrg)) {
                ((CommonFilterColumn)useorg).setDefaultValue(defaultOrg);
            } else {// 刷新后将值设为单据列表刷新前的默认过滤默认
                ((CommonFilterColumn)useorg).setDefaultValue(createOrg);
            }

            List<Object> orgids = useorg.getDefaultValues();
            if (!orgids.isEmpty()) {
                // The first default value becomes the selected org, and it is cached so the delete
                // operation and later refreshes can read it.
                selectedorg = String.valueOf(orgids.get(0));
                getPageCache().put("createOrg", selectedorg);
                // Table combo items come from the per-org cache or from bd_accounttable for this
                // org and its superiors.
                List<ComboItem> comboItems = getAccountTableComboItems(Long.parseLong(selectedorg));
                String lastTableid = getPageCache().get(ACCOUNTTABLEID);
                if (!comboItems.isEmpty()) {
                    CommonFilterColumn tableColumn = (CommonFilterColumn)accounttable;
                    tableColumn.setComboItems(comboItems);
                    String v = comboItems.get(0).getValue();
                    if (v != null) {
                        // 设置科目表字段的默认值
                        if (defaultAccTableId == null) {
                            // The cached id is copied into a local the lambda can capture.
                            // Example: with combo values 100 and 200, a cached 200 stays the
                            // default, while a cached 300 falls back to the first item, 100.
                            String finalAccountTableId = lastTableid;
                            long count =
                                comboItems.stream().filter(comboItem -> comboItem.getValue().equals(finalAccountTableId))
                                    .count();
                            if (count > 0) {
                                defaultAccTableId = finalAccountTableId;
                            } else {
                                defaultAccTableId = v;
                            }
                        }
                        tableColumn.setDefaultValue(defaultAccTableId);
                        getPageCache().put(ACCOUNTTABLEID, defaultAccTableId);
                    }
                }
                FilterContainer fgv = getControl("filtercontainerap");
                FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
                // The tree filter is only set here on the very first load, when no table id was
                // cached and no fast-filter values exist; otherwise the search handler or
                // refreshNode sets it.
                if (lastTableid == null && (fast == null || (fast != null && fast.getFilterValueCollection().isEmpty()))) {
                    // 控制维度过滤-start
                    this.setTreeListFilter(orgids.get(0));
                    // 控制维度过滤-end
                }
            }
        }

    }

    /**
     * Returns pairs of org id and name for the organisations on which the user holds the given
     * permission on this list form, taken from bos_org_structure in the cash-flow item's control
     * view and limited to control units flagged for financial accounting. If the permission
     * service returns null, the list is empty.
     */
    private List<List<Object>> getAllUseOrg(String entityType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = "gl";
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        HasPermOrgResult result =
            PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, "47150e89000000ac");
        List<List<Object>> viewOrgIds = new ArrayList<List<Object>>();
        if (result == null) {
            return viewOrgIds;
        }
        // The id filter is only used when the user lacks permission on all orgs; with full
        // permission the remaining filters alone decide the orgs.
        QFilter idsFilter = new QFilter("org", QCP.in, result.getHasPermOrgs());
        String orgFuncPro = "org.fisaccounting";// 财务控制
        QFilter orgFuncFilter = new QFilter(orgFuncPro, QCP.equals, "1");
        // 过滤辅助核算树类型
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("gl_cashflowitem");
        String view = null;
        // When the cash-flow item has no control view, a fixed view id is used in its place.
        if (null == ctrlview) {
            view = "16";
        } else {
            view = ctrlview.getString("id");
        }
        QFilter f2 = new QFilter("view.id", QCP.equals, Long.valueOf(view));
        // 过滤核算单元（控制类为核算单元）
        QFilter f3 = new QFilter("isctrlunit", QCP.equals, "1");
        QFilter[] qfilters = null;
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[] {f2, f3, orgFuncFilter};
        } else {
            qfilters = new QFilter[] {idsFilter, f2, f3, orgFuncFilter};
        }
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id,org.name",
            qfilters, null);
        // The dataset is closed in finally, so it is released even when reading a row throws.
        try {
            while (dt.hasNext()) {
                Row row = dt.next();
                List<Object> par = new ArrayList<Object>(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgIds.add(par);

            }
        } finally {
            if (dt != null) {
                dt.close();
            }
        }
        return viewOrgIds;
    }

    /**
     * Picks the login org when it is in the list and otherwise the first entry. Example: with
     * entries for orgs 10 and 20, login org 20 gives "20" and login org 30 gives "10"; an empty
     * list gives null.
     */
    private String getDefaultUseOrg(List<List<Object>> col) {
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get(0));
        }
        long longinOrg = RequestContext.get().getOrgId();
        for (List<Object> obj : col) {
            // The id is compared through its string form, so it matches whether the cached entry
            // holds a number or a string.
            if (longinOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case CREATEORG_ID:
                IPageCache pageCache = this.getPageCache();
                String colString = pageCache.get("alluseorgs");
                List<List<Object>> col = new ArrayList<List<Object>>();
                if (colString == null) {
                    ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
                    String entityType = listShowParameter.getBillFormId();
                    col = this.getAllUseOrg(entityType);
                    colString = SerializationUtils.toJsonString(col);
                    pageCache.put("alluseorgs", colString);
                } else {
                    col = SerializationUtils.fromJsonStringToList(colString, col.getClass());
                }

                // 只允许选择有权限的使用组织
                List<Long> viewOrgIds = new ArrayList<Long>(col.size());
                for (List<Object> objects : col) {
                    if (objects != null && objects.get(0) != null) {
                        viewOrgIds.add(Long.valueOf(objects.get(0).toString()));
                    }
                }
                // When no permitted org is found, no id filter is added and the F7 is left
                // unrestricted.
                if (viewOrgIds.isEmpty()) {
                    return;
                }
                QFilter idsFilter = new QFilter("id", QCP.in, viewOrgIds);
                args.getQfilters().add(idsFilter);
                break;
            case ACCOUNTTABLE_ID:
            case ACCOUNTTABLE_NUMBER:
                // Precondition: an org must already be chosen in the filter, because its value is
                // parsed directly.
                Long orgId = Long.parseLong(getContainer().get("useorg").toString());
                List<ComboItem> comboItems = getAccountTableComboItems(orgId);
                List<Long> tableIds = new ArrayList<Long>(comboItems.size());
                for (ComboItem comboItem : comboItems) {
                    tableIds.add(Long.valueOf(comboItem.getValue()));
                }
                // With no tables for the org, the in-filter is built from an empty id list.
                args.getQfilters().add(new QFilter("id", QCP.in, tableIds));
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        Map<String, Object> selectedValues = this.getContainer();
        if (selectedValues.get("useorg") != null) {
            String orgid = String.valueOf(selectedValues.get("useorg"));
            getPageCache().put("createOrg", orgid);
            if (!orgid.equals(selectedorg)) {
                this.setTreeListFilter(orgid);
            }
        }
        if (selectedValues.get("accTableId") != null) {
            String accTableId = String.valueOf(selectedValues.get("accTableId"));
            getPageCache().put(ACCOUNTTABLEID, accTableId);
        }
    }

    /**
     * Replaces the tree filter with the org's basedata visibility filter for gl_cashflowitem,
     * moves the current node back to the root and redraws the tree.
     */
    private void setTreeListFilter(Object orgid) {
        ListView listView = (ListView)this.getView();
        TreeListView treeListView = (TreeListView)listView.getTreeListView();
        TreeListModel listModel = (TreeListModel)treeListView.getTreeModel();
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",
            Long.valueOf(Long.parseLong(String.valueOf(orgid))));
        // 刷新左侧树列表的同时加上 isprefit=false 的过滤
        QFilter qisPrefit = new QFilter("isprefit", "=", false);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(filter);
        qFilters.add(qisPrefit);
        listModel.setTreeFilter(qFilters);
        // Resetting to the root keeps the tree from pointing at a node that the new org's filter
        // may hide.
        listModel.setCurrentNodeId(ROOTKEY);
        treeListView.refreshTreeView();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qfs = e.getQFilters();
        ITreeModel treemodel = this.getTreeListView().getTreeModel();
        // 获取当前级节点的item内码
        Object curNode = treemodel.getCurrentNodeId();

        // 保存符合条件的预设表ID
        List<Object> ids = new ArrayList<Object>();
        // 界面过滤参数
        Map<String, Object> filtercontainerap = this.getContainer();

        Object curOrg = filtercontainerap.get("useorg");
        if (curOrg != null) {// 使用组织过滤
            // porgids drives both the createorg filter of the query and the order of the duplicate
            // check below.
            List<Long> porgids = PresetCashItemUtilOfNoCache.getAllSuperiorOrgIds(curOrg, true);
            Map<Long, List<Map<String, Object>>> info = new HashMap<>();
            // 获取叶子节点
            List<Object> itemids = PresetCashItemUtilOfNoCache.getLeafNodes(curNode, porgids, curOrg);
            if (!itemids.isEmpty()) {// 叶子节点内码不空
                // 去掉group的过滤，添加新的
                for (int i = qfs.size(); i > 0; i--) {
                    QFilter qFilter = qfs.get(i - 1);
                    if ("group".equals(qFilter.getProperty())) {
                        qfs.remove(i - 1);
                    }
                }
                qfs.add(new QFilter("group", QCP.in, itemids));
                QFilter qorg = new QFilter("createorg", QCP.in, porgids);

                // 取到界面选择的科目表作为过滤条件
                String accTableIdStr = filtercontainerap.get("accTableId") == null ? "0"
                    : filtercontainerap.get("accTableId").toString();
                QFilter qtable = new QFilter("accounttable", QCP.equals, Long.valueOf(accTableIdStr));
                QFilter qids = new QFilter("group", QCP.in, itemids);
                DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", "gl_presetcashflowitem",
                    "id,createorg,group.longnumber,group.id",
                    new QFilter[] {qorg, qtable, qids}, null);
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        long id = row.getLong("id");
                        long orgId = row.getLong("createorg");
                        String longnumber = row.getString("group.longnumber");
                        long groupId = row.getLong("group.id");

                        // Records are grouped by owning org so that the duplicate pass can visit
                        // orgs in porgids order.
                        List<Map<String, Object>> curOrgItemInfoList = info.get(orgId);
                        if (curOrgItemInfoList == null) {
                            curOrgItemInfoList = new ArrayList<>();
                        }
                        Map<String, Object> m = new HashMap<>();
                        m.put("id", id);
                        m.put("longnumber", longnumber);
                        m.put("groupId", groupId);
                        curOrgItemInfoList.add(m);
                        info.put(orgId, curOrgItemInfoList);
                        ids.add(id);
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
            // 同编码的，需要计算出要剔除的科目预设表数据
            Set<String> usedNumber = new HashSet<String>();
            List<Object> removeIds = new ArrayList<Object>();
            for (int i = porgids.size() - 1; i >= 0; i--) {
                Long orgid = porgids.get(i);
                List<Map<String, Object>> curOrgItemInfoList = info.get(orgid);
                if (curOrgItemInfoList != null) {
                    for (Map<String, Object> map : curOrgItemInfoList) {
                        String longnumber = String.valueOf(map.get("longnumber"));
                        if (usedNumber.contains(longnumber)) {
                            long id = (long)map.get("id");
                            removeIds.add(id);
                        } else {
                            usedNumber.add(longnumber);
                        }
                    }
                }
            }
            ids.removeAll(removeIds);

            // The id filter is added whenever an org is chosen, even when ids is empty because the
            // node has no leaf items.
            qfs.add(new QFilter("id", QCP.in, ids));
        }
        /** 去掉使用组织过滤 **/
        for (int i = qfs.size(); i > 0; i--) {
            QFilter qFilter = qfs.get(i - 1);
            if ("createorg.id".equals(qFilter.getProperty())) {
                qfs.remove(i - 1);
            }
        }

        // Rows are sorted by cash-flow group number, then by the entry's account number.
        e.setOrderBy("group.number,entryentity.account.number");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        Map<String, Object> selectedValues = this.getContainer();
        if (selectedValues.get("useorg") != null) {
            String orgid = String.valueOf(selectedValues.get("useorg"));
            List<QFilter> list = this.getTreeModel().getTreeFilter();
            list.clear();
            list.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.valueOf(Long.parseLong(orgid))));
            list.add(new QFilter("enable", QCP.equals, "1"));
        } else if (selectedorg != null) {
            List<QFilter> list = this.getTreeModel().getTreeFilter();
            list.clear();
            list.add(
                BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.valueOf(Long.parseLong(selectedorg))));
            list.add(new QFilter("enable", QCP.equals, "1"));
        }

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        if (!"bos_org".equals(event.getRefEntityId())) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        event.setRefEntityId("bos_org");
        String entityType = listShowParameter.getBillFormId();
        // 过滤核算项目树类型
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("gl_cashflowitem");
        // 动态列设置过滤
        Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
        OrgProp pro = (OrgProp)map.get("createorg");
        if (pro == null) {
            return;
        }
        if (ctrlview != null) {
            pro.setOrgFunc(ctrlview.getString("treetype"));
        }
    }

    // 设置进入预设表的参数
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Copies the current org and account-table filter values into the custom parameters of the
        // form being opened.
        super.beforeShowBill(e);
        BillShowParameter parameter = (BillShowParameter)e.getParameter();
        Map<String, Object> map = parameter.getCustomParams();
        map.putAll(this.getContainer());
        parameter.setCustomParams(map);
    }

    // 超链接跳转到对应现金流量项目的预设表
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("group_number".equals(fieldName)) {
            Object id = ((IListView)this.getView()).getFocusRowPkId();
            // The preset record stores a group that may belong to another org, so the group is
            // matched by master id to the cash-flow item visible to the chosen org.
            DynamicObject presetItem = QueryServiceHelper.queryOne("gl_presetcashflowitem", "group.masterid",
                new QFilter("id", QCP.equals, Long.valueOf(id.toString())).toArray());
            Map<String, Object> container = this.getContainer();
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",
                Long.valueOf(Long.parseLong(String.valueOf(container.get("useorg")))));// 使用组织过滤

            DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,longnumber",
                new QFilter[] {qids,
                    new QFilter("masterid", QCP.equals, Long.valueOf(presetItem.getLong("group.masterid")))});
            showPresetCashflowItemView(item);
            args.setCancel(true);
        }
    }

    // 删除时手动传入使用组织参数
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For deletes, the cached org, not the current filter value, is passed to the operation as
        // the "useorg" variable.
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate)args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("delete".equals(keyName)) {
            operateInfo.getOption().setVariableValue("useorg", getPageCache().get("createOrg"));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dyos = super.getData(start, limit);
                // The properties are only added to the first row's type when the page has rows; an
                // empty page is returned as it is.
                if (!dyos.isEmpty()) {
                    DataEntityPropertyCollection properties = dyos.get(0).getDynamicObjectType().getProperties();
                    properties.add(new DynamicSimpleProperty("debitacctview", String.class, null));
                    properties.add(new DynamicSimpleProperty("creditacctview", String.class, null));
                }
                // The map lets each loaded preset be matched back to its list row by id.
                Map<Long, DynamicObject> presetitemMap = new HashMap<>();
                for (DynamicObject dyo : dyos) {
                    presetitemMap.put(dyo.getLong("id"), dyo);
                }
                // The list rows do not carry the multi-select account collections, so the presets
                // on this page are reloaded with them.
                DynamicObject[] presetitems = BusinessDataServiceHelper.load("gl_presetcashflowitem",
                    "id,debitacct,creditacct", new QFilter[] {new QFilter("id", QCP.in, presetitemMap.keySet())},
                    "id");
                for (DynamicObject item : presetitems) {
                    for (String key : ACCTKEYS) {
                        DynamicObjectCollection debitaccts = item.getDynamicObjectCollection(key);
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < debitaccts.size(); i++) {
                            DynamicObject mulacct = (DynamicObject)debitaccts.get(i);
                            DynamicObject acct = mulacct.getDynamicObject("fbasedataid");
                            String number = acct.getString("number");
                            String name = acct.getString("name");
                            if (i != 0) {
                                str.append(";");
                            }
                            str.append(number).append(" ").append(name);
                        }
                        long id = item.getLong("id");
                        presetitemMap.get(id).set(key + "view", str.toString());
                    }
                }
                return dyos;
            }

        });
        super.beforeCreateListDataProvider(args);
    }

    // 获取过滤参数
    private Map<String, Object> getContainer() {
        Map<String, Object> map = new HashMap<String, Object>();
        ControlFilters filters = ((IListView)this.getView()).getControlFilters();
        /** 组织及科目表过滤 **/
        if (filters != null) {
            Object useorgId = null, accTableId = null;
            List<Object> useorgIds = filters.getFilter(CREATEORG_ID);
            if (useorgIds != null && !useorgIds.isEmpty()) {
                useorgId = useorgIds.get(0);
            }
            if (useorgId != null) {
                // Concatenating with "" lets Long.valueOf accept the value whether the filter
                // holds a number or a string.
                map.put("useorg", Long.valueOf(useorgId + ""));
            }

            List<Object> accTableIds = filters.getFilter(ACCOUNTTABLE_ID);
            if (accTableIds != null && !accTableIds.isEmpty()) {
                accTableId = accTableIds.get(0);
            }
            if (accTableId != null) {
                map.put("accTableId", Long.valueOf(accTableId + ""));
            }
        }
        return map;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "preset":
                IFormView view = this.getView();
                HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
                    Long.valueOf(RequestContext.get().getUserId()), "gl", "gl_presetcashflowitem",
                    PermissonType.NEW.getPermId());
                // Users holding permission on all orgs skip the per-org check; everyone else needs
                // the chosen org in the permitted list.
                if (!permOrgRs.hasAllOrgPerm()
                    && !permOrgRs.getHasPermOrgs().contains(Long.parseLong(String.valueOf(getContainer().get("useorg"))))) {
                    view.showErrorNotification(ResManager.loadKDString("无“科目现金流量映射关系”的“新增”权限，请联系管理员。",
                        "PresetAccountList_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                TreeView treeview = getView().getControl("treeview");
                // 选中节点内码
                List<String> itemids = treeview.getTreeState().getSelectedNodeId();
                // Nothing selected, or the root selected, cannot be preset.
                if (itemids.isEmpty() || ROOTKEY.equals(itemids.get(0))) {
                    view.showTipNotification(ResManager.loadKDString("请选中明细现金流量项目进行预设。", "PresetAccountList_1",
                        "fi-gl-formplugin", new Object[0]));
                    return;
                }
                DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem",
                    "id,number,isleaf,longnumber,direction,type",
                    new QFilter("id", QCP.equals, Long.valueOf(itemids.get(0))).toArray());
                if (!item.getBoolean("isleaf")) {
                    view.showTipNotification(ResManager.loadKDString("请选中明细现金流量项目进行预设。", "PresetAccountList_1",
                        "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // An item of type "1" with direction "b" is refused, because a preset must apply
                // to a single direction.
                if ("1".equals(item.getString("type")) && "b".equals(item.getString("direction"))) {
                    view.showTipNotification(ResManager.loadKDString("当前所选现金流量项目方向为“流入流出”，请选择单方向项目。",
                        "PresetAccountList_2", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                showPresetCashflowItemView(item);

                break;
            default:
                break;
        }

    }

    /**
     * 现金流量项目单据
     *
     * @param item 当前选中的节点对象
     */
    private void showPresetCashflowItemView(DynamicObject item) {
        BaseShowParameter parame = new BaseShowParameter();
        parame.setFormId("gl_presetcashflowitem");
        // 过滤参数
        Map<String, Object> container = this.getContainer();
        // 获取使用组织值
        Long orgId = Long.parseLong(container.get("useorg").toString());
        // 获取科目表值
        Long accountTableId = Long.parseLong(container.get("accTableId").toString());
        // 使用组织和科目表过滤
        QFilter qorg = new QFilter("createorg", "=", orgId);
        QFilter qtable = new QFilter("accounttable", "=", accountTableId);
        // 节点过滤
        QFilter qgroup = new QFilter("group.number", "=", item.getString("number"));
        // An existing preset for this org, table and group number is opened for editing; otherwise
        // a new one is opened, linked to the preset found by the utility for the item's long
        // number.
        List<Object> ids =
            QueryServiceHelper.queryPrimaryKeys("gl_presetcashflowitem", new QFilter[] {qorg, qtable, qgroup}, null, -1);
        String parentId = null;
        if (!ids.isEmpty()) {// 已预设过，则表示编辑，传入单据Id作为参数
            parame.setPkId(ids.get(0));
        } else {
            List<Object> parentIds =
                PresetCashItemUtilOfNoCache.getUsedPresetIds(orgId, accountTableId, item.getString("longnumber"));
            // With no such preset, parent is passed as null.
            parentId = parentIds.isEmpty() ? null : parentIds.get(0).toString();
        }
        parame.getOpenStyle().setShowType(ShowType.Modal);
        // 当前选中的现金流量项目内码
        parame.setCustomParam("group", item.getLong("id"));
        // 最近的上级预设记录内码
        parame.setCustomParam("parent", parentId);
        // 将过滤参数共享至新界面
        Map<String, Object> map = parame.getCustomParams();
        // The filter values are added after group and parent, so the new form receives the org and
        // account table as well.
        map.putAll(container);

        this.getView().showForm(parame);
    }

    /**
     * Returns the enabled account tables of the org and its superiors as combo items with the id
     * as value and the name as caption. Results are cached per org in Base64-serialized form.
     */
    private List<ComboItem> getAccountTableComboItems(long orgId) {
        IPageCache cache = this.getPageCache();
        String value = cache.get(getTableComboItemKey(orgId));
        List<ComboItem> coms = new ArrayList<>();
        if (value == null) {
            List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
            // With no org ids, no query runs and an empty list is cached.
            if (!orgIds.isEmpty()) {
                QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
                QFilter enableFilter = new QFilter("enable", QCP.equals, true);
                DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                    "id,name", new QFilter[] {orgFilter, enableFilter}, null);

                try {
                    while (tableSet.hasNext()) {
                        Row row = tableSet.next();
                        ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row
                            .getLong("id")));
                        coms.add(com);
                    }
                } finally {
                    if (tableSet != null) {
                        tableSet.close();
                    }
                }
            }
            // Empty results are cached as well, so a repeat call for the same org never queries
            // again within this page.
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
        } else {
            coms = (List<ComboItem>)SerializationUtils.deSerializeFromBase64(value);
        }
        return coms;
    }

    private String getTableComboItemKey(long orgId) {
        // Builds one cache key per org; for example, org 100 gives "TableComboItem+100".
        return String.format("TableComboItem+%d", orgId);
    }
}
