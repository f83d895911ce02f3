/*
 * Supports editing and importing cash flow items (entity gl_cashflowitem). It does this through
 * form events: it filters assist type choices, resolves an imported parent number to an id and
 * level, copies parent properties into a new child, and locks fields on load depending on leaf
 * status, parent and prior business use. State is shared through the page cache and an instance
 * map. "oldDealactivity" is written in afterLoadData and read in afterDoOperation, where a change
 * on a top-level item is pushed down to every descendant. levelMap carries levels between rows of
 * one import.
 */
package kd.fi.gl.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量编辑页插件
 */
public class CashFlowEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit asstype = (BasedataEdit) this.getView().getControl("asstypeid");
        // The F7 filter hides assist types already chosen on other rows of assistentry, so the
        // same type cannot be added twice. It also keeps the list to types returned by
        // GLUtil.getAssistPKByOrg for the item's use org.
        asstype.addBeforeF7SelectListener((BeforeF7SelectEvent select) -> {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("assistentry");
            Set<Long> ids = new HashSet<>();
            for (DynamicObject dyo : entry) {
                if (dyo.get("asstypeid") != null) {
                    long assisitemid = dyo.getDynamicObject("asstypeid").getLong("id");
                    ids.add(assisitemid);
                }
            }
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            List<QFilter> list = new ArrayList<>();
            list.add(new QFilter("id", "not in", ids));
            // 核算参数添加基础资料数据授权过滤
            Long useOrgId = (Long) getModel().getValue("useorg_id");
            list.add(new QFilter("id", "in", GLUtil.getAssistPKByOrg(useOrgId)));
            // The two filters are appended to the list's existing filters rather than replacing
            // them.
            showParam.getListFilterParameter().getQFilters().addAll(list);
            // 添加参数标识，以判断是否为自定义过滤
            showParam.setCustomParam("isCustom", true);
        });
    }

    /**
     * Import rows name their parent by number. This rewrites the parent to its id and sets level
     * to the parent's level plus one; for example, a parent at level 2 gives level 3. Rows without
     * a parent are left untouched, so the local level value 1 is never written for them.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        Map<String, Object> data = e.getSourceData();
        long level = 1L;
        @SuppressWarnings("unchecked")
        Map<String, String> parent = (Map<String, String>) data.get("parent");
        if (parent != null) {
            String parentNumber = parent.get("number");
            @SuppressWarnings("unchecked")
            Map<String, String> createorg = (Map<String, String>) data.get("createorg");
            // When a parent is given, the row must also carry a createorg map, because it is read
            // without a check.
            String orgNumber = createorg.get("number");
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (org == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的组织数据。", "CashFlowImportOp_0", "fi-gl-formplugin", new Object[0]), orgNumber));
            }
            // The parent is searched only among items the create org can use, so a matching number
            // that belongs to another org's data is not picked up.
            QFilter qorg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org.getLong("id"));
            QFilter qnumber = new QFilter("number", "=", parentNumber);
            DynamicObject parentCashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", "id,level", new QFilter[] { qnumber, qorg });
            if (parentCashFlowItem == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的上级现金流量项目。", "CashFlowImportOp_1", "fi-gl-formplugin", new Object[0]), parentNumber));
            }
            // The number key is swapped for id so the importer binds the parent by primary key
            // instead of looking it up again.
            parent.remove("number");
            parent.put("id", parentCashFlowItem.getString("id"));
            level = parentCashFlowItem.getLong("level") + 1;
            data.put("level", level);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation recomputes isassist and stamps a missing createtime; an existing
        // createtime is kept as it is.
        if (args.getSource() instanceof Save) {
            IDataModel model = this.getModel();
            // 是否为辅助项目
            setHiddenProperty(model);
            if (model.getValue("createtime") == null) {
                model.setValue("createtime", new Date());
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 获取视图
        IFormView view = this.getView();
        // 获取模型
        IDataModel model = view.getModel();
        // 修改锁定
        view.setEnable(false, "type");
        boolean isleaf = (Boolean) model.getValue("isleaf");
        // On a non-leaf item, isdealactivity stays editable only on a top-level item whose
        // descendants show no business. On a leaf with a parent, direction stays editable only
        // when the parent's direction is "b".
        if (!isleaf) {
            // 不是明细项目
            view.setEnable(false, "type");
            DynamicObject parent = (DynamicObject) model.getValue("parent");
            if (parent == null) {
                // 当前项目是一级组
                // 如果已经有业务发生，则锁定"是否处理往来单位及部门变动"
                if (subBizHappened((Long) model.getValue("id"), (String) model.getValue("longnumber"),
                        (Long) model.getValue("createorg_id"))) {
                    view.setEnable(false, "isdealactivity");
                }
            } else {
                view.setEnable(false, "isdealactivity");
            }
        } else {
            // 当前项目为末级节点
            DynamicObject parent = (DynamicObject) model.getValue("parent");
            if (parent != null) {
                // 存在父项目
                view.setEnable(false, "type");
                // 父项目方向不为"b"时，不允许修改方向字段
                String parentDirection = parent.getString("direction");
                if (!"b".equals(parentDirection)) {
                    view.setEnable(false, "direction");
                }
            }
        }
        // 添加一级项目旧值缓存，以便判断某一级项目的"是否处理往来单位及部门变动"属性是否发生了改变
        int level = (int) model.getValue("level");
        if (level == 1) {
            // 第二级项目的变动不需要处理
            this.getPageCache().put("oldDealactivity", String.valueOf(model.getValue("isdealactivity")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter bp = view.getFormShowParameter();
        String formStatus = bp.getStatus().toString();
        if (bp != null && "EDIT".equals(formStatus)) {
            // A "modify" flag is put in the page cache when the form is shown in EDIT status.
            this.getPageCache().put("modify", "true");
        }
        BaseView baseView = (BaseView) e.getSource();
        String status = baseView.getStatus().name();
        setEnable(status, model, view);
        Object value = model.getValue("type");
        // Items of type "3" do not show direction or notice.
        if (value != null && "3".equals(value)) {
            view.setVisible(false, "direction", "notice");
        }
    }

    /**
     * In EDIT status the stored isleaf is read back from the database rather than from the model.
     * When it is false, number and name are locked.
     */
    private void setEnable(final String status, IDataModel model, IFormView view) {
        if ("EDIT".equals(status)) {
            DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "isleaf",
                    new QFilter("id", "=", model.getValue("id")).toArray());
            if (!item.getBoolean("isleaf")) {
                view.setEnable(false, "number", "name");
            }
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        e.getSource();
        IFormView view = this.getView();
        Map<String, Object> map = view.getFormShowParameter().getCustomParams();
        // 获取模型
        IDataModel model = this.getModel();
        // When the form is opened from a tree node, the custom param tree_parent_id is a map whose
        // "value" entry is the parent's id. The new item then inherits from that parent.
        Object parentParam = map.get("tree_parent_id");
        if (parentParam != null) {
            setConsist((AbstractFormDataModel) model, view, ((Map<?, ?>) parentParam).get("value"));
        }
        // 设置场景类型
        Object value = model.getValue("type");
        if (value != null && "3".equals(value)) {
            model.setValue("direction", "b");
        }
    }

    /**
     * Loads the parent and copies direction, isdealactivity, type, isexchangerate and notice onto
     * the new item, then sets level to the parent's level plus one. It also copies the parent's
     * assist type rows into assistentry. isdealactivity and type are locked, and direction is
     * locked unless the parent's direction is "b".
     */
    private void setConsist(AbstractFormDataModel model, final IFormView view, Object pid) {
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(pid,
                EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
        model.setValue("parent", parent.getPkValue());
        model.setValue("direction", parent.get("direction"));
        model.setValue("isdealactivity", parent.get("isdealactivity"));
        model.setValue("type", parent.get("type"));
        model.setValue("isexchangerate", parent.get("isexchangerate"));
        model.setValue("notice", parent.get("notice"));
        view.setEnable(Boolean.valueOf(false), new String[] { "isdealactivity", "type" });
        if (!"b".equals(parent.getString("direction"))) {
            view.setEnable(Boolean.valueOf(false), new String[] { "direction" });
        }
        model.setValue("level", parent.getInt("level") + 1);

        DynamicObjectCollection parentEntry = parent.getDynamicObjectCollection("assistentry");
        // The entry rows are created in one batch between beginInit and endInit. updateView then
        // pushes the new rows to the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("asstypeid");
        vs.addField("isdetail");
        vs.addField("isrequire");
        for (DynamicObject entry : parentEntry) {
            // Parent rows without an assist type are not copied.
            if (entry.getDynamicObject("asstypeid") != null) {
                vs.addRow(new Object[] { entry.getDynamicObject("asstypeid").getPkValue(), entry.get("isdetail"),
                        entry.get("isrequire") });
            }
        }
        model.batchCreateNewEntryRow("assistentry", vs);
        model.endInit();
        this.getView().updateView("assistentry");

    }

    @Override
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to type is handled here. Type "1" clears isscheduleitem and shows
        // direction and notice. Type "3" forces direction to "b" and hides both fields. Any other
        // value shows notice and leaves direction's visibility as it was.
        switch (key) {
            case "type":
                IDataModel model = this.getModel();
                // Only the first entry of the change set is read.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue != null && "1".equals(String.valueOf(newValue))) {
                    this.getModel().setValue("isscheduleitem", false);
                    this.getView().setVisible(true, new String[] { "direction", "notice" });
                } else if (newValue != null && "3".equals(String.valueOf(newValue))) {
                    model.setValue("direction", "b");
                    this.getView().setVisible(false, new String[] { "direction", "notice" });
                } else {
                    this.getView().setVisible(true, new String[] { "notice" });
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Only the first saved primary key is used, since this form saves one item.
                List<Object> list = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                if (list.size() > 0) {
                    Object id = list.get(0);
                    String oldDealactivity = (String) this.getPageCache().get("oldDealactivity");
                    String newDealactivity = String.valueOf(this.getModel().getValue("isdealactivity"));
                    // The cascade runs only when a cached old value exists, which afterLoadData
                    // writes just for level-1 items, and when that value differs from the saved
                    // one.
                    if (oldDealactivity != null && !newDealactivity.equals(oldDealactivity)) {
                        // 第一级的属性发生变化
                        changeAllSubItemDealactivity(id, newDealactivity);
                    }
                }
            }
            // The parent view receives "save" as return data after every save, whether or not it
            // succeeded.
            this.getView().getParentView().setReturnData("save");
        }
    }

    /**
     * Collects descendants level by level. Each pass queries the children of the ids found in the
     * previous pass, and the loop stops at the first empty level. For example, a root with 2
     * children and 3 grandchildren takes three queries and gathers 5 ids. Those items are loaded
     * with only id and isdealactivity, given the new value, and saved in one call.
     */
    private void changeAllSubItemDealactivity(final Object id, final String newDealactivity) {
        List<Object> ids = new ArrayList<>();
        QFilter qparent = new QFilter("parent", "=", id);
        List<Object> subItemIds = QueryServiceHelper.queryPrimaryKeys(ResManager.loadKDString("得到下一级项目的ids", "CashFlowEdit_0", "fi-gl-formplugin", new Object[0]),
                "gl_cashflowitem", new QFilter[] { qparent }, null, -1);
        while (subItemIds.size() > 0) {
            ids.addAll(subItemIds);
            qparent = new QFilter("parent", "in", subItemIds);
            subItemIds = QueryServiceHelper.queryPrimaryKeys(ResManager.loadKDString("得到下一级项目的ids", "CashFlowEdit_0", "fi-gl-formplugin", new Object[0]),
                    "gl_cashflowitem", new QFilter[] { qparent }, null, -1);
        }
        if (ids.size() > 0) {
            DynamicObject[] items = BusinessDataServiceHelper.load("gl_cashflowitem", "id,isdealactivity",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject item : items) {
                item.set("isdealactivity", newDealactivity);
            }
            SaveServiceHelper.save(items);
        }
    }

    /**
     * Maps each imported item id to its level during one import, so a later row whose parent came
     * in earlier in the same import gets the parent's level plus one.
     */
    private Map<Long, Integer> levelMap = new HashMap<>();

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        setRealLevel(model);
        setHiddenProperty(model);
    }

    /**
     * If the parent object resolves, level is the parent's level plus one and enable is copied
     * from the parent. Otherwise a nonzero parent_id is looked up in levelMap; a miss counts as
     * level 0, so the row gets level 1. A parent_id of 0 also gives level 1.
     */
    private void setRealLevel(IDataModel dataModel) {
        DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
        if (parent == null) {
            long parentId = (Long) dataModel.getValue("parent_id");
            if (parentId != 0) {
                int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
                dataModel.setValue("level", plevel + 1);
            } else {
                dataModel.setValue("level", 1);
            }
        } else {
            dataModel.setValue("level", parent.getInt("level") + 1);
            dataModel.setValue("enable", parent.get("enable"));
        }
        // The row's id and level are recorded so that its own children, if imported later, can
        // find this level.
        levelMap.put((long) dataModel.getDataEntity().getLong("id"), dataModel.getDataEntity().getInt("level"));
    }

    /**
     * isassist is true when at least one assist row has a type, and false for an empty entry.
     */
    private void setHiddenProperty(IDataModel dataModel) {
        DynamicObjectCollection checkitems = (DynamicObjectCollection) dataModel.getEntryEntity("assistentry");
        boolean isAssist = false;
        for (DynamicObject entry : checkitems) {
            DynamicObject item = entry.getDynamicObject("asstypeid");
            if (item != null) {
                isAssist = true;
            }
        }
        dataModel.setValue("isassist", isAssist);
    }

    /**
     * 当前项目的下级项目是否已发生业务
     */
    private boolean subBizHappened(Long id, String longNumber, long curOrgId) {
        // The org set is the current create org plus its subordinate orgs from OrgServiceHelper.
        List<Long> paramOrg = Collections.singletonList(curOrgId);
        List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
        Map<Long, Long> subCfid2Masterid = getAllSubCfIncludeAssign(id, longNumber, orgIds);
        List<Long> keys = new ArrayList<>(subCfid2Masterid.keySet());
        List<Long> values = new ArrayList<>(subCfid2Masterid.values());
        // The checks run in order and the first non-empty result returns true. Opening balances
        // and saved vouchers are matched by item id, while cash flow records and their execution
        // logs are matched by master id.
        List<Long> bookType = CashflowItemCheckUtil.getBookTypes();
        // 期初已录入
        List<Long> existids = CashflowItemCheckUtil.getExistInitCashflowByOrg(keys, bookType, orgIds);
        if (!existids.isEmpty()) {
            return true;
        }
        // 凭证已保存
        existids = CashflowItemCheckUtil.getExistSaveVoucherByOrg(keys, orgIds);
        if (!existids.isEmpty()) {
            return true;
        }
        // 现金流量已录入/计算
        existids = CashflowItemCheckUtil.getExistCashflowByOrg(values, orgIds);
        if (!existids.isEmpty()) {
            return true;
        }
        // 现金流量执行记录
        existids = CashflowItemCheckUtil.getExistCashflowLogByOrg(values, orgIds);
        if (!existids.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 获得所有的下级项目和被分配的项目中末级项目的id与masterid
     */
    private Map<Long, Long> getAllSubCfIncludeAssign(Long id, String longNumber, List<Long> orgIds) {
        Map<Long, Long> id2Masterid = new HashMap<>(16);
        // like 过滤
        QFilter qnumber = new QFilter("longnumber", "like", longNumber + "%");
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        QFilter qown = new QFilter("id", "!=", id);
        // 当前组织及其下级组织创建的下级项目
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[] { qorg, qnumber, qown },
                null, -1);

        List<Object> allacctIds = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[] { qnumber }, null,
                -1);
        // The item itself is removed so that only its descendants are checked for assignment.
        allacctIds.remove(id);
        // 获取项目分配表，是否有分配给这些组织的项目
        if (!allacctIds.isEmpty() && !orgIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            // The left join with the exclusion table keeps only assignment rows that have no
            // matching exclusion for the same data, create org and use org.
            sql.append(
                    "SELECT a.fdataid id"
                            + " FROM t_gl_cashflowitemusereg a LEFT JOIN t_gl_cashflowitemexc b "
                            + "ON (a.fdataid = b.fdataid AND a.fcreateorgid=b.fcreateorgid AND a.fuseorgid=b.fuseorgid) WHERE b.fdataid IS NULL");
            sql.appendIn(" AND a.fdataid ", allacctIds);
            sql.appendIn(" AND a.fuseorgid ", orgIds.toArray(new Object[] {}));
            // Each id is read as a long. A SQLException while reading is rethrown as a KDException
            // with the SQL error code.
            List<Object> assignidList = DB.query(DBRoute.of("gl"), sql, new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> list = new ArrayList<>(16);
                    try {
                        while (rs.next()) {
                            list.add(rs.getLong("id"));
                        }
                        return list;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
                    }
                }
            });
            // Assigned ids are appended to the created-by-org ids, so an id present in both
            // appears twice. The map keeps one entry for it.
            ids.addAll(assignidList);
            // The DataSet is closed by try-with-resources once its rows have been read into the
            // map.
            try (DataSet ds = QueryServiceHelper.queryDataSet("CashflowEdit", "gl_cashflowitem", "id,masterid",
                    new QFilter[] { new QFilter("id", "in", ids), new QFilter("isleaf", "=", true) }, null)) {
                for (Row row : ds) {
                    id2Masterid.put(row.getLong("id"), row.getLong("masterid"));
                }
            }
        }

        return id2Masterid;
    }

}
