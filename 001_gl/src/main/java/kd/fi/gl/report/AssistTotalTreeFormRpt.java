/*
 * Runs a report form that turns the accounting dimensions chosen in a filter entry into a
 * left-hand grid of dimension-value rows, and queries the right-hand report list for whichever row
 * is selected. verifyQuery rebuilds the left grid through createTreeEntryField, which stores
 * keyMap and paramMap as JSON in the page cache and fills rows via refreshEntryValue; it then
 * submits the first row's query itself. entryRowClick, refresh and the export and print paths read
 * the same cached keyMap through getRowEntityMap, so the tree must be built before any of them
 * run. processRowData rewrites each report row (subtotal labels, balance signs by account
 * direction, repeated account numbers, unit prices), and afterCreateColumn hides or renames the
 * currency, foreign-amount and quantity columns. Hyperlinks on the account number and currency
 * cells open the gl_rpt_subsidiaryledger report, with filters copied from the current query and
 * narrowed to the selected left-grid row.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.LeftTreeUtil;
import kd.fi.gl.util.SubsiDiaryLeftQueryHelper;

public class AssistTotalTreeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, ItemClickListener, CellClickListener {

    /**
     * Builds the localized amount caption from resource key AssistTotalTreeFormRpt_0.
     * setColumnVisible uses it to retitle the local-amount columns when the queried currency is
     * the base currency, because the foreign-amount columns are hidden in that case.
     */
    private static LocaleString getTxtAmount() {
        return new LocaleString(ResManager.loadKDString("金额", "AssistTotalTreeFormRpt_0", "fi-gl-formplugin"));
    }

    private static final Log logger = LogFactory.getLog(AssistTotalTreeFormRpt.class);
    /**
     * Key of the left tree grid. The same key names both the entry data in the model and the
     * TreeEntryGrid control.
     */
    private static final String treeEntryKey = "treeentryentity";
    /**
     * Filter entry in which each row chooses one dimension (fieldname) with its show type, group
     * standard, level and text input.
     */
    private static final String ENTRY_KEY = "entryentity";
    private static final String FLEXFIELD = "flexfield";
    private static final String valueSource = "valuesource";
    private static final String showType = "showtype";
    private static final String groupStandard = "groupstandard";
    /**
     * Id column behind the groupstandard base-data field. checkGroupStandard reads it as a Long,
     * and createTreeEntryField passes it on as standardId.
     */
    private static final String groupValue = "groupstandard_id";
    private static final String FIELD_NAME = "fieldname";
    /**
     * Serves four roles: page-cache key, keyMap key, paramMap key and grid column key of the
     * merged tree column. getRowEntityMap and refreshEntryValue tell tree mode from flat mode by
     * checking for this key.
     */
    private static final String TREE_NAME = "treename";
    /**
     * The three prefixes take a running index per value type, so the grid columns are named like
     * basedata0, basedata1, assistantdata0 or textfield0. The same names become keyMap keys.
     */
    private static final String BASEDATA = "basedata";
    private static final String PREFIX_AD = "assistantdata";
    private static final String PREFIX_TXT = "textfield";
    private static final String REPORT = "reportlistap";
    /**
     * Extra entry key that setOtherEntryFilter registers. When verifyQuery finds it in the filter,
     * it hands the query straight to the framework.
     */
    private static final String CUSTOMSORTENTRY = "customsortentry";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks go to itemClick, clicks on filter-entry cells go to cellClick, and clicks
        // on left-grid rows go to entryRowClick.
        addItemClickListeners("toolbarap");
        EntryGrid eGrid = this.getControl("entryentity");
        eGrid.addCellClickListener(this);


        EntryGrid entryGrid = this.getControl(treeEntryKey);
        entryGrid.addRowClickListener(this);
        ReportList list = this.getControl(REPORT);
        // Reads the report row under the current cursor. An accountnumber link opens the ledger
        // for that account; a currencyid link opens it for that account and currency. A click on
        // any other field does nothing.
        list.addHyperClickListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(REPORT);
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            if("accountnumber".equals(evt.getFieldName())){
                DynamicObject account = rowData.getDynamicObject("accountid");
                viewAsstledger(account.getLong("id"));
            }
            else if("currencyid".equals(evt.getFieldName())){
                DynamicObject account = rowData.getDynamicObject("accountid");
                DynamicObject currency = rowData.getDynamicObject("currencyid");
                viewAsstledgerByCurrency(account.getLong("id"),currency.getLong("id"));
            }
        });
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // The groupstandard property belongs to the entry row type, so all rows share it.
        // setComboVal therefore re-points it to the clicked row's dimension entity before the user
        // picks a value.
        if (evt.getFieldKey().equals(groupStandard)){
            setComboVal(evt.getRow());
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the four keys below are handled; any other item key ends after the base class has
        // handled it. printview prints only the report for the focused left row, printall passes
        // "all".
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "syncexportall":
                syncExportAll("all");
                break;
            case "printview":
                printOperation("single");
                break;
            case "printall":
                printOperation("all");
                break;
            case "refresh":
               refresh();
                break;
        }

    }

    /**
     * 打印操作
     */
    private void printOperation(String flag){
        //打印
        if(!AccSysUtil.isPerm(getView().getEntityId(), "4730fc9e000000ac")) { //权限码，打印功能的权限
            // Without the print permission the method stops here and shows only a tip.
            this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限。", "SubsiDiaryTreeFormRpt_3", "fi-gl-formplugin"));
            return;
        }
        // Submits an async query for the focused left row with the exportexcel flag. A null result
        // means there were no left rows, and getExportAllView has already shown the tip.
        ReportView rptFormView = (ReportView) getExportAllView(flag);
        if (rptFormView==null) return;
        // 打印模板标识
        String formId = "gl_assisttotal";
        // The default print template is looked up for form gl_assisttotal. An empty id stops
        // printing with a tip.
        Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId); // 需要默认的模板类型标记

        if (ObjectUtils.isEmpty(defaultTemplateId)){
            this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板。","SubsiDiaryTreeFormRpt_4","fi-gl-formplugin"));
            return;
        }


        ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
        // The row count comes from the list model after submission and is also passed to the
        // progress form. Zero rows stops here.
        int rowCount = listModel.getRowCount();
        if (rowCount==0){
            this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
            return ;
        }
        String pageId = rptFormView.getPageId();// 报表列表所在视图的pageid
        // The progress form receives the report view's page id and, under pageID in extParam, the
        // list model's page id.
        JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId()).getSource();
        ShowBosPrintingProgress.showProgressFormV2(rowCount,formId, pageId,defaultTemplateId,"",this.getView(),extParam,null);


    }

    public IFormView getExportAllView(String flag){
        // Keeps exactly one exportexcel filter item holding the given flag. When one already
        // exists, it is cleared from both the named list and the full item list before a new one
        // is added. For example, a prior "all" is replaced by "single".
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
        if (Objects.isNull(filterItems)) {
            filter.addFilterItem("exportexcel", flag, "=");
        } else {
            filterItems.clear();
            queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
            filter.addFilterItem("exportexcel", flag, "=");
        }
        IDataModel model = this.getModel();
        TreeEntryGrid leftList = this.getControl(treeEntryKey);

        // With no focused row but rows present, row 0 is used. With an empty grid, leftIndex stays
        // -1 and the method returns null after the tip.
        int leftIndex = leftList.getEntryState().getFocusRow();
        int count = model.getEntryRowCount(treeEntryKey);

        if(leftIndex==-1 && count>0){
            leftIndex = 0;
        }

        DynamicObject obj = null;
        if(leftIndex > -1){
            obj = model.getEntryRowEntity(treeEntryKey,leftIndex);
            Map<String, Object> param = this.getRowEntityMap(obj);
            ReportList list = this.getControl("reportlistap");
            // The query parameter is cached under this view's page id, and the report model is
            // bound to the same page id. The async task then gets the row's dimension values as
            // its extra parameter.
            IReportCache reportCache = ReportCacheManager.getInstance().getCache();
            reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
            AbstractReportModel reportModel = (AbstractReportModel)list.getReportModel();
            reportModel.setPageId(getView().getPageId());
            list.setAsynQuery(true);
            list.submitTask(queryParam,param);
            return list.getView();
        }
        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
        return  null;
    }

    /**
     * Removing rowindex first lets the re-click below get past the same-row check in
     * entryRowClick. The tree is then rebuilt from the cached keyMap and paramMap.
     */
    private void refresh() {
        this.getPageCache().remove("rowindex");
        Map<String,String> keyMap = (Map<String,String>) SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("paramMap"), Map.class);
        this.refreshEntryValue(keyMap, paramMap);
        //重新选中当前行以刷新报表
        if (this.getModel().getEntryRowCount(treeEntryKey) >0) {
            EntryGrid entryGrid = this.getControl(treeEntryKey);
            int[] rows = entryGrid.getSelectRows();
            // Re-clicks the first selected row, or row 0 when nothing is selected, so that the
            // report list is queried again for it.
            int row = rows.length > 0 ? rows[0] : 0;
            entryGrid.entryRowClick(row);
            entryGrid.selectRows(row);
        }
    }

    private void syncExportAll(String flagKey){

        // Without the export permission the method stops with a tip.
        if(!AccSysUtil.isPerm(getView().getEntityId(), "0YH1MN9OTQ4J")) {
            this.getView().showTipNotification(ResManager.loadKDString("请分配引出权限。","SubsiDiaryTreeFormRpt_1","fi-gl-formplugin"));
            return;
        }

        ReportQueryParam queryParam = this.getQueryParam();
        // Unlike getExportAllView, this path clears the existing item list and adds a new item to
        // it, so the filter still ends with exportexcel equal to flagKey.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("exportexcel");
        if (Objects.isNull(filterItems)) {
            queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
        } else {
            filterItems.clear();
            FilterItemInfo filterItemInfo = new FilterItemInfo("exportexcel", flagKey, "=");
            filterItems.add(filterItemInfo);
        }

        TreeEntryGrid leftList = this.getControl(treeEntryKey);
        int leftIndex = leftList.getEntryState().getFocusRow();
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(treeEntryKey);

        // The focused-row rule matches getExportAllView: -1 becomes row 0 when rows exist, and
        // with no rows obj stays null so the tip is shown.
        if(leftIndex==-1 && count>0){
            leftIndex = 0;
        }

        DynamicObject obj = null;
        if(leftIndex > -1){
            obj = model.getEntryRowEntity(treeEntryKey,leftIndex);
        }

        if (obj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，不能引出。", "SubsiDiaryTreeFormRpt_2", "fi-gl-formplugin"));
            return;
        }

        Map<String, Object> param = this.getRowEntityMap(obj);

        // Opens the modal gl_reportexportall form. It receives the entity id, the form caption,
        // and the row's dimension map and the query parameter, both serialized to Base64.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
        showParameter.getCustomParams().put("entityname",this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
        showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(param));
        showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));

        this.getView().showForm(showParameter);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {

        IPageCache cache = this.getPageCache();
        Control ce = (Control)evt.getSource();
        String entryname = ce.getKey();

        if(treeEntryKey.equals(entryname)){

            int index = evt.getRow();
            String rowIndexStr = index + "";
            if (rowIndexStr.equals(cache.get("rowindex"))){
                return;
            }
            cache.put("rowindex", rowIndexStr);
            // The raw index is cached first. A negative index is therefore stored as, for example,
            // "-1", but row 0 is what gets queried.
            if(index<0){
                index=0;
            }
            DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey,index);
            Map<String, Object> param = this.getRowEntityMap(dyo);
            ReportList list = this.getControl(REPORT);
            ReportQueryParam queryParam = this.getQueryParam();
            //切换明细项数据，需要把导出标识去掉。
            FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("exportexcel");
            // The item stays in the filter; only its value becomes the text "null", so the query
            // no longer carries the export flag value.
            Optional.ofNullable(filterItem).ifPresent(filter -> {
                filter.setValue("null");
            });
            list.submitTask(queryParam,param);

        }


    }


    /**
     * Converts a left-grid row into a map from dimension flex field to the value that filters the
     * report. keyMap maps grid column keys to flex fields. For example, {basedata0: f1,
     * textfield0: f2} turns a row into {f1: 123L, f2: "abc"}. Keys id, pid, isGroupNode and level
     * match no branch and are skipped.
     */
    private Map<String, Object> getRowEntityMap(DynamicObject dyo){
        Map<String,String> keyMap = (Map<String,String>) SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);

        Map<String, Object> param = new HashMap<>(keyMap.size());
        // treename is in the cache only when a dimension outside the merged column uses tree
        // display; that dimension's value is then taken from the tree structure.
        String treefield = this.getPageCache().get(TREE_NAME);
        for(Map.Entry<String,String> keyentry:keyMap.entrySet()){
            String key = keyentry.getValue();
            Object value ;
            if (keyentry.getKey().equals(TREE_NAME)) {
                // A group node is expanded to the list of every leaf id beneath it, so selecting a
                // branch filters on all of its members. A leaf gives its own id as a Long.
                if (dyo.getBoolean("isGroupNode")) {
                    List<Long> pids = new ArrayList<>();
                    pids.add(dyo.getLong("id"));
                    value = getAllSons( (DynamicObjectCollection)this.getModel().getEntryEntity(treeEntryKey), pids, "id");
                } else {
                    value=dyo.getLong("id");
                }
            } else if(treefield !=null && key.equals(treefield)) {
                // Same expansion for the cached tree dimension. The values come from the
                // dimension's own column plus _id, for example basedata0_id, rather than from the
                // row id.
                if (dyo.getBoolean("isGroupNode")) {
                    List<Long> pids = new ArrayList<>();
                    pids.add(dyo.getLong("id"));
                    value = getAllSons( (DynamicObjectCollection) this.getModel().getEntryEntity(treeEntryKey), pids, keyentry.getKey()+"_id");
                }
                else {
                    value=dyo.getLong(keyentry.getKey()+"_id");
                }
            }else if(keyentry.getKey().startsWith(BASEDATA)){
                value=dyo.getLong(keyentry.getKey()+"_id");
            }else if(keyentry.getKey().startsWith(PREFIX_TXT)){
                value=dyo.getString(keyentry.getKey());
            }else if(keyentry.getKey().startsWith(PREFIX_AD)){
                value=dyo.getLong(keyentry.getKey()+"_id");
            }
            else{
                continue;
            }
            param.put(key,value);
        }
        return param;
    }

    /**
     * Walks down the tree one level per call. Rows whose pid is in pids are split: group rows
     * become the next pids, and leaf rows add their idKey value. Example: with pids [10] and rows
     * (11, pid 10, group), (12, pid 10, leaf) and (13, pid 11, leaf), the first pass yields [12]
     * and recursion on [11] adds 13, giving [12, 13].
     */
    private List<Long> getAllSons(DynamicObjectCollection entries,List<Long> pids,String idKey) {

        List<Long> sons = new ArrayList<>();
        List<Long> parents = new ArrayList<>();
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyo = iterator.next();
            if (pids.contains(dyo.getLong("pid"))) {
                if (dyo.getBoolean("isGroupNode")) {
                    parents.add(dyo.getLong("id"));
                }else {
                    sons.add(dyo.getLong(idKey));
                    // Matched leaves are removed from the passed collection, so each recursive
                    // pass scans fewer rows.
                    iterator.remove();
                }
            }
        }
        if (!parents.isEmpty()){
            sons.addAll(getAllSons(entries, parents, idKey));
            return sons;
        }
        return sons;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel model = this.getModel();
        // Only the first change in the change set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object newVal = data.getNewValue();

        String propName = e.getProperty().getName();
        if(showType.equals(propName)){
            // Choosing tree display ("2" or "3") is checked three times, and each failure puts the
            // row back to "1", the summary display.
            if("2".equals(newVal) || "3".equals(newVal)){
                int seq = data.getRowIndex();
                // 判断只能有一个核算维度显示方式为逐级或者指定显示方式
                if(this.checkShowType(seq)){
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一个核算维度为逐级或者指定显示方式", "AssistTotalTreeFormRpt_1", "fi-gl-formplugin"));
                    model.setValue(showType,"1",seq);
                    return ;
                }
                // For customer, supplier or material, a group standard must be chosen before tree
                // display is allowed.
                if(this.checkGroupStandard(seq)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分类标准", "AssistTotalTreeFormRpt_2", "fi-gl-formplugin"));
                    model.setValue(showType,"1",seq);
                    return ;
                }

                // A dimension that has neither groups nor a parent tree is set back to summary,
                // and its showtype cell is locked.
                if(this.checkIsParentOrGroup(seq)){
                    // 没有分类或上下级树形的核算维度只能汇总展示，不可编辑
                    model.setValue(showType,"1",seq);
                    this.getView().setEnable(false,seq,showType);
                    return;
                }

            }
        }else if(FIELD_NAME.equals(propName)){
            // A new dimension drops the old group standard. setComboVal then loads the default
            // standard for group-capable entities, and the showtype cell is locked or unlocked for
            // the new dimension.
            int seq = data.getRowIndex();
            model.setValue(groupStandard,null,seq);
            setComboVal(seq);
            //没有分类或上下级树形的核算维度只能汇总展示，不可编辑
            if(this.checkIsParentOrGroup(seq)){
                model.setValue(showType,"1",seq);
                this.getView().setEnable(false,seq,showType);
            }else {
                this.getView().setEnable(true,seq,showType);
            }
        }

    }

    /**
     * Returns true if any row other than seq already uses display "2" or "3". Example: with rows
     * [1, 2, 1] and row 2 changed to "3", row 1 has "2", so the result is true.
     */
    private Boolean checkShowType(int seq){
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRY_KEY);
        for (int i = 0; i < count; i++) {
            if(i == seq){
                continue;
            }
            String showtype = (String) model.getValue(showType,i);
            if("2".equals(showtype) || "3".equals(showtype)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for a base-data dimension on a group-capable entity whose groupstandard id
     * is zero or less. A missing dimension, a missing value source or any other value type returns
     * false.
     */
    private boolean checkGroupStandard(int i) {
        IDataModel model = this.getModel();
        DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
        if (assisType == null) {
            return false;
        }

        DynamicObject valuesource = null;
        String entityId = null;

        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
            valuesource = assisType.getDynamicObject(valueSource);
            if (valuesource == null) {
                return false;
            }
            entityId = valuesource.getString("id");
            if (getGroupAssistKey().contains(entityId) && (Long)model.getValue(groupValue,i) <= 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns true when the dimension can only be summarized. False covers assistant data
     * (valuetype "2"), the three group-capable entities, bos_org and bos_adminorg, and entities
     * with a full parent structure. True covers text dimensions, base data without a value source
     * and flat entities.
     */
    private boolean checkIsParentOrGroup(int i){
        IDataModel model = this.getModel();
        DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
        if (assisType == null) {
            return false;
        }

        DynamicObject valuesource = null;
        String entityId = null;

        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
            valuesource = assisType.getDynamicObject(valueSource);
            if (valuesource == null) {
                return true;
            }
            entityId = valuesource.getString("id");

            //有分类标准的维度可以编辑
            if (getGroupAssistKey().contains(entityId)) {
                return false;
            }

            //特殊性质的树也可以编辑
            if (specialGroupTree().contains(entityId)) {
                return false;
            }

            //判断有无上下级树形属性
            if (hasParent(entityId)){
                return false;
            }

        } else if ("2".equals(valuetype)) {
            return false;
        }
        return true;
    }

    /**
     * Entities that are treated as trees even though they do not pass the hasParent test.
     */
    private List<String> specialGroupTree(){
        List<String> list = new ArrayList<>(1);
        list.add("bos_org");
        list.add("bos_adminorg");
        return list;
    }

    /**
     * An entity counts as a parent tree only when it has all three properties, parent, isleaf and
     * level, each with a non-blank alias. If any one is missing, the result is false.
     */
    private boolean hasParent(String entityId){
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");

        if(parent==null || StringUtils.isBlank(parent.getAlias())){
            return false;
        }

        if(isleaf==null || StringUtils.isBlank(isleaf.getAlias())){
            return false;
        }

        if(level==null || StringUtils.isBlank(level.getAlias())){
            return false;
        }
        return true ;
    }


    /**
     * For a customer, supplier or material dimension, re-points the shared groupstandard property
     * to the entity named by appending "groupstandard", for example bd_customer becomes
     * bd_customergroupstandard. It then sets the row's value to the first preset record with
     * status 'C', or to 0 when there is none. Other dimensions leave the property and the value
     * unchanged.
     */
    private void setComboVal(int selIndex) {
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp) type.getProperty(ENTRY_KEY);
        IDataModel model = this.getModel();
        DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME,selIndex);
        if(fieldNameDyn ==null){
            return ;
        }
        String valuetype = fieldNameDyn.getString("valuetype");
        String entityNumber = "";
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject(valueSource);
            entityNumber = valuesource.getString("id");
            if (getGroupAssistKey().contains(entityNumber)) {
                String formId = entityNumber + groupStandard;
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(groupStandard);
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                // 关联的业务需要用默认预设的分组标准
                QFilter fispreset = new QFilter("ispreset","=", Character.valueOf('1'));
                QFilter fstatus = new QFilter("status","=", Character.valueOf('C'));
                DataSet defaultSet = queryDataSet(formId, "id",new QFilter[]{fispreset,fstatus});
                long defaultId = 0;
                if(defaultSet.hasNext()){
                    Row row = defaultSet.next();
                    defaultId= row.getLong("id");
                }
                model.setValue(groupStandard,defaultId,selIndex);
            }
        }
    }

    /**
     * Queries with this class's name as the algo key, the given select fields and filters, and no
     * order-by, so "first row" means whatever the query returns first.
     */
    public DataSet queryDataSet(String formId, String sel, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, sel, filters, null);
    }

    /**
     * The three base-data entities that support group standards. The merged tree column and the
     * groupstandard checks all depend on this list.
     */
    private List<String> getGroupAssistKey() {
        return Arrays.asList("bd_customer", "bd_supplier", "bd_material");
    }

    /**
     * 按币别跳转到明细账
     */
    private void viewAsstledgerByCurrency(long accountid, long currencyid) {
        // Opens the ledger in a new main tab. Every top-level filter item of the current query is
        // copied, and the flex items are rebuilt from the selected left row.
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subsidiaryledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FilterInfo filter = new FilterInfo();
        for (FilterItemInfo item: this.getQueryParam().getFilter().getFilterItems()){
            filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl(treeEntryKey);
        int[] currRow = entryGrid.getSelectRows();
        // Uses the first selected left row, or row 0 when none is selected. The row is converted
        // through getRowEntityMap, so a group node contributes all of its leaf ids.
        int selectRow = 0;  // 默认选第一条
        if(currRow.length != 0){
            selectRow = currRow[0];
        }
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
        DynamicObject bd = (DynamicObject) entryGrid.getModel().getEntryRowEntity(treeEntryKey, selectRow);
        Map<String,Object> param = this.getRowEntityMap(bd);
        // Each original flex item keeps its compare type, but its value becomes a set. A Long
        // gives a single id, a List gives every id, and anything else, such as text or null, is
        // added as it is.
        for (FilterItemInfo item: this.getQueryParam().getFilter().getFlexFilterItems()){
            String propName = item.getPropName();
            Set<Object> vals = new HashSet<>();
            if(param.get(propName) instanceof Long){
                Long id = (Long)param.get(propName);
                vals.add(id);
            }else if(param.get(propName) instanceof List){
                List<Long> ids = (List<Long>)param.get(propName);
                vals.addAll(ids);
            }
            else{
                vals.add(param.get(propName));
            }
            FilterItemInfo flexItemInfo = new FilterItemInfo();
            flexItemInfo.setCompareType(item.getCompareType());
            flexItemInfo.setPropName(item.getPropName());
            flexItemInfo.setValue(vals);
            flexFilter.add(flexItemInfo);
        }
        // Account and currency are added on top of the copied items, which narrows the ledger to
        // the clicked cell.
        filter.addFilterItem("account", accountid);
        filter.addFilterItem("currency", currencyid);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        this.getView().showForm(report);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // For the accountnumber column, the subtotal text is matched with the same resource key
        // that processRowData writes. Matching rows get the <nolink> prefix on their formatted
        // value.
        super.packageData(packageDataEvent);
        ReportColumn col = (ReportColumn) packageDataEvent.getSource();
        String key = col.getFieldKey();
        if("accountnumber".equals(key)){
            Object formatValue = packageDataEvent.getFormatValue();
            if(formatValue!=null){
                if (formatValue instanceof Object[]) {
                    // 格式化值为数组时取第一个值
                    Object[] arr = (Object[])formatValue;
                    formatValue = arr[0];
                }
                if(formatValue.equals(ResManager.loadKDString("小计", "AssistTotalTreeFormRpt_3", "fi-gl-formplugin"))) {
                    packageDataEvent.setFormatValue("<nolink>" + formatValue);
                }
            }
        }
    }

    /**
     * 跳转到明细账
     */
    private void viewAsstledger(long account) {
        // Works like viewAsstledgerByCurrency but without a currency filter. It also logs the row
        // map, keyMap and row when a dimension ends up with no values.
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subsidiaryledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FilterInfo filter = new FilterInfo();
        for (FilterItemInfo item: this.getQueryParam().getFilter().getFilterItems()){
            filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl(treeEntryKey);
        int[] currRow = entryGrid.getSelectRows();
        int selectRow = 0;  // 默认选第一条
        if(currRow.length != 0){
            selectRow = currRow[0];
        }
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
        DynamicObject bd = (DynamicObject) this.getModel().getEntryRowEntity(treeEntryKey, selectRow);
        Map<String,Object> param = this.getRowEntityMap(bd);
        for (FilterItemInfo item: this.getQueryParam().getFilter().getFlexFilterItems()){
            String propName = item.getPropName();
            Set<Object> vals = new HashSet<>();
            if(param.get(propName) instanceof Long){
                Long id = (Long)param.get(propName);
                vals.add(id);
            }else if(param.get(propName) instanceof List){
                List<Long> ids = (List<Long>)param.get(propName);
                vals.addAll(ids);
            }
            else{
                vals.add(param.get(propName));
            }
            // The set can only be empty when the row is a group node with no leaves beneath it,
            // because the last branch adds even a null value.
            if(vals.isEmpty()){
                Map<String,String> keyMap = (Map<String,String>) SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
                logger.error("param: " + param + "; propName: " + propName);
                logger.error("keyMap: " + keyMap);
                logger.error("dyn: " + bd);
            }
            FilterItemInfo flexItemInfo = new FilterItemInfo();
            flexItemInfo.setCompareType(item.getCompareType());
            flexItemInfo.setPropName(item.getPropName());
            flexItemInfo.setValue(vals);
            flexFilter.add(flexItemInfo);
        }
        filter.addFilterItem("account", account);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        this.getView().showForm(report);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Currency filter rules: null or "allcurrency" shows the currency column, and a value
        // equal to the book's base currency id or to "basecurrency" counts as base currency. The
        // book is found from the filter's org and booktype.
        FilterInfo filter = event.getQueryParam().getFilter();
        String currencyId = filter.getString("currency");
        // 判断币别是否是本位币
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
        Long baseCurrency = book.getBaseCurrencyId();
        boolean isBaseCurrency = currencyId != null && (currencyId.equals(baseCurrency.toString()) || currencyId.equals("basecurrency"));
        this.setColumnVisible(event.getColumns(), currencyId == null || currencyId.equals("allcurrency"), isBaseCurrency
                , filter.getBoolean("showqty"));
    }

    /**
     * 递归控制金额等列的显示隐藏
     */
    private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency
            , boolean showQty){
        // Branch order decides the outcome. The currency column is handled first. In base
        // currency, keys ending in "for" are hidden and keys ending in "local" are retitled.
        // Quantity, unit and price columns are hidden when showqty is off. Column groups are
        // handled by recursion. A column matching no branch keeps its current settings.
        for(AbstractReportColumn column:columns){
            if(column instanceof ReportColumn){
                ReportColumn col = (ReportColumn)column;
                String key =col.getFieldKey();
                if("currencyid".equals(key)) {
                    col.setHide(!showCurrencyColumn);
                }
                else if(isBaseCurrency && (key.endsWith("for"))){
                    col.setHide(isBaseCurrency);
                }
                else if(isBaseCurrency && (key.endsWith("local"))){
                    col.setCaption(getTxtAmount());
                }else if(!showQty&&(key.endsWith("qty")||"measureunitid".equals(key)||key.endsWith("price"))){
                    col.setHide(true);
                }
            }
            else if(column instanceof ReportColumnGroup){
                ReportColumnGroup colGroup = (ReportColumnGroup)column;
                setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
            }
        }
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // Puts the customsortentry key, with a null list, into this filter's other-entry map.
        // verifyQuery looks for that key.
        super.setOtherEntryFilter(filterInfo);
        Map<String, List<Object>> otherEntryFilter = new HashMap<>();
        otherEntryFilter.put(CUSTOMSORTENTRY, null);
        filterInfo.setOtherEntryFilter(otherEntryFilter);

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A query without any flex (dimension) filter item is rejected with a tip.
        if ((Objects.isNull(queryParam))|| Objects.isNull(queryParam.getFilter())) return false;
        FilterInfo filterInfo = queryParam.getFilter();
        if ((Objects.isNull(filterInfo.getFlexFilterItems()))|| filterInfo.getFlexFilterItems().size() == 0)  {
            this.getView().showTipNotification(ResManager.loadKDString("请输入核算维度！", "AssistTotalTreeFormRpt_4", "fi-gl-formplugin"));
            return false;
        }
        IPageCache cache = this.getPageCache();
        // Clears state from the previous query. Otherwise a stale treename would make
        // getRowEntityMap treat a column as a tree, and a stale rowindex would swallow the first
        // row click.
        cache.remove(TREE_NAME);
        cache.remove("paramMap");
        cache.remove("keyMap");
        cache.remove("firstQuery");
        cache.remove("rowindex");
        this.createTreeEntryField(cache);

        this.getFlexHandler().cacheShowType(); //FlexHandler缓存树状显示标志

        // 含自定义排序分录过滤时直接查询
        if(filterInfo.getOtherEntryFilter().containsKey(CUSTOMSORTENTRY)){
            return true;
        }

        IDataModel model = this.getModel();
        int count  = model.getEntryRowCount(treeEntryKey);
        // Otherwise, if the first left row gives a non-empty map, the query for that row is
        // submitted here. The filter panel is collapsed, the split container and toolbar are
        // shown, and false is returned so that the framework does not run a separate query.
        if(count >0){
            DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey,0);
            if (dyo != null) {
                Map<String, Object> rowEntityMap = this.getRowEntityMap(dyo);
                if (!rowEntityMap.isEmpty()) {
                    IReportCache reportCache = ReportCacheManager.getInstance().getCache();
                    reportCache.setReportQueryParam(this.getView().getPageId(), this.getQueryParam());
                    ReportList list = this.getControl(REPORT);
                    list.submitTask(queryParam, rowEntityMap);
                    ReportFilter filter = this.getControl("reportfilterap");
                    filter.setCollapse(true);
                    IFormView view = this.getView();
                    view.setVisible(true, "splitcontainerap","toolbarap");
                    setVisibleAssistEntry();
                    return false;
                }
            }
        }

        // With no left rows, or an empty row map, true lets the framework handle the query.
        return true;
    }

    /**
     * Shows the textinput, groupstandard and asstlevel columns of the filter entry only when at
     * least one row needs them. A manual dimension (valuetype "3") also unlocks its textinput
     * cell.
     */
    private void setVisibleAssistEntry(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int size = model.getEntryRowCount(ENTRY_KEY);
        boolean isManualAssist = false;
        boolean isMulTree = false;
        boolean isLevel = false;
        for (int i = 0; i < size ; i++) {
            DynamicObject fieldNameDyn = (DynamicObject)model.getValue(FIELD_NAME,i);
            if(fieldNameDyn ==null){
                continue;
            }
            if("3".equals(fieldNameDyn.getString("valuetype"))){
                isManualAssist = true;
                //如果是手动输入需要可录入
                view.setEnable(true, i, "textinput");
            } else {
                // 判断是多级树形->客户、供应商、物料
                DynamicObject sourceDyn = fieldNameDyn.getDynamicObject(valueSource);
                String sourceNumber = sourceDyn.getString("number");
                // The source number is tested as a substring of the comma-joined list of the three
                // group-capable entities.
                if ("bd_customer,bd_supplier,bd_material".contains(sourceNumber)) {
                    isMulTree = true;
                }
            }
            if("3".equals(model.getValue(showType,i))){
                isLevel = true;
            }
        }
        view.setVisible(isManualAssist,"textinput");
        view.setVisible(isMulTree,"groupstandard");
        view.setVisible(isLevel,"asstlevel");
    }

    /**
     * Sets up one left-grid column per filter row and records in keyMap which flex field each
     * column holds. Example: customer with display "2", department as base data and a text
     * dimension give treename, basedata0 and textfield0. Column use is capped by
     * LeftTreeUtil.isOutOfIndex, and rows after the cap are ignored.
     */
    private void createTreeEntryField( IPageCache cache) {
        MainEntityType type  = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(treeEntryKey);

        TreeEntryGrid grid = this.getControl(treeEntryKey);
        LeftTreeUtil.hideTreeEntryColumns(grid);    //隐藏固定字段
        IDataModel model=this.getModel();
        int baseDataIndex = 0;
        int assistantDataIndex = 0;
        int textDataIndex = 0;
        int count = model.getEntryRowCount(ENTRY_KEY);

        Map<String,String> keyMap = new HashMap<>();
        Map<String,Object> paramMap = new HashMap<>();

        for(int i=0;i<count;i++) {
            //列数超出上限则不再显示更多的列到表格上
            if (LeftTreeUtil.isOutOfIndex(this.getView(), baseDataIndex + assistantDataIndex, textDataIndex)) {
                break;
            }
            DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
            if(assisType == null) continue;

            DynamicObject valuesource = null;
            String entityId = null;

            String valuetype = assisType.getString("valuetype");
            String displayProperty = "name";
            //对应核算维度的编码或名称显示
            FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString(FLEXFIELD));
            if (flexProp != null) {
                displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
            }
            IClientViewProxy service = getView().getService(IClientViewProxy.class);
            if ("1".equals(valuetype)) {
                valuesource = assisType.getDynamicObject(valueSource);
                if(valuesource == null) continue;
                entityId = valuesource.getString("id");
            } else if ("2".equals(valuetype)) {
                valuesource = assisType.getDynamicObject("assistanttype");
                entityId = "bos_assistantdata_detail";
            }
            // The level is stored for display "3". If several rows qualify, the last one wins, but
            // propertyChanged allows only one tree-display row.
            if("3".equals(model.getValue(showType,i))){
                paramMap.put("asstlevel",model.getValue("asstlevel",i));
            }
            //指定和分类展示左边树形中编码和名称显示需要去掉
            if (!"1".equals(model.getValue(showType,i)) && getGroupAssistKey().contains(entityId)) {
                //合并的维度
                grid.setColumnProperty(TREE_NAME, "header", new LocaleString(assisType.getString("name")));
                grid.setColumnProperty(TREE_NAME, "vi", true);
                grid.setColumnProperty(TREE_NAME, "l", true);
                keyMap.put(TREE_NAME, assisType.getString(FLEXFIELD));
                paramMap.put("showType",model.getValue(showType,i));
                paramMap.put("entityId",entityId);
                paramMap.put("treeAlias",assisType.getString(FLEXFIELD));
                paramMap.put("standardId",model.getValue(groupValue,i));
                paramMap.put(TREE_NAME,assisType.getString(FLEXFIELD)); //对应缓存的树形核算维度和keyMap中的合并树形列标识key(treename)
                paramMap.put(assisType.getString(FLEXFIELD),displayProperty);
            } else {
                // Any other dimension in tree display is recorded under treename in the page
                // cache. It still gets its own typed column below, and getRowEntityMap expands its
                // group nodes through that column.
                if (!"1".equals(model.getValue(showType, i))) {
                    cache.put(TREE_NAME, assisType.getString(FLEXFIELD));
                    paramMap.put("showType", model.getValue(showType, i));
                    paramMap.put("entityId", entityId);
                    paramMap.put("treeAlias", assisType.getString(FLEXFIELD));
                    paramMap.put(TREE_NAME,assisType.getString(FLEXFIELD)); //对应缓存的树形核算维度和keyMap中的合并树形列标识key(treename)
                    paramMap.put(assisType.getString(FLEXFIELD),displayProperty);
                }

                if("3".equals(valuetype)) {
                    LeftTreeUtil.gridSetHVL(grid,PREFIX_TXT+textDataIndex,assisType.getString("name"),true);
                    keyMap.put(PREFIX_TXT+textDataIndex, assisType.getString(FLEXFIELD));
                    textDataIndex++;
                }else if("1".equals(valuetype)){
                    // The client editor is told which property to display. The server-side
                    // property is re-pointed to the dimension's entity, so basedataN resolves ids
                    // of that entity.
                    service.invokeControlMethod(treeEntryKey, "setColEditorProp", new Object[]{BASEDATA + baseDataIndex, "dsp", displayProperty});
                    BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(BASEDATA+baseDataIndex);
                    prop.setBaseEntityId(entityId);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                    LeftTreeUtil.gridSetHVL(grid,BASEDATA+baseDataIndex,assisType.getString("name"),true);
                    keyMap.put(BASEDATA+baseDataIndex, assisType.getString(FLEXFIELD));
                    baseDataIndex++;
                }else if("2".equals(valuetype)){
                    service.invokeControlMethod(treeEntryKey, "setColEditorProp", new Object[]{PREFIX_AD + assistantDataIndex, "dsp",displayProperty });
                    AssistantProp prop = (AssistantProp)entry.getDynamicCollectionItemPropertyType().getProperty(PREFIX_AD+assistantDataIndex);
                    // No property means the entry has no more assistant-data columns. The tip is
                    // shown and the dimension is skipped without a keyMap entry, so it cannot
                    // filter the report from the grid.
                    if (prop == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("辅助资料类型核算维度默认不能超过5个，可能出现数据显示问题，建议扩展增加预置辅助资料列个数。", "AssistTotalTreeFormRpt_6", "fi-gl-formplugin"), 4000);
                        continue;
                    } else {
                        prop.setBaseEntityId(entityId);
                        // Without an assistant type, the column is not shown and the index is not
                        // advanced, so the next assistant dimension reuses the same column.
                        if (valuesource != null) {
                            prop.setAsstTypeId(String.valueOf(valuesource.getPkValue()));
                            LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, assisType.getString("name"), true);
                            keyMap.put(PREFIX_AD + assistantDataIndex, assisType.getString(FLEXFIELD));
                            assistantDataIndex++;
                        }
                    }
                }
            }
        }
        // Both maps are complete only here, after every row has been processed. createData then
        // caches them and fills the grid.
        createData(keyMap,paramMap);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The call right after verifyQuery (firstQuery removed) only stores "false". Every later
        // call reapplies the column setup through bindBaseData.
        super.getEntityType(e);
        getFlexHandler().setRefreshTag();
        String firstQuery = this.getPageCache().get("firstQuery");

          if("false".equals(firstQuery)){
              //查询后启动报表，第二次才再次绑定数据
              bindBaseData();
          }else {
              firstQuery = "false";
              this.getPageCache().put("firstQuery", firstQuery);
          }
    }

    /**
     * Reapplies the column headers, display properties and base-data entities, taking the
     * dimensions from FlexHandler instead of the filter entry. It writes neither keyMap, paramMap
     * nor the cache. Indices are counted as in createTreeEntryField, so the columns line up with
     * the cached keyMap when the dimensions come in the same order.
     */
    private void bindBaseData() {
        MainEntityType type  = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(treeEntryKey);
        TreeEntryGrid grid = this.getControl(treeEntryKey);
        LeftTreeUtil.hideTreeEntryColumns(grid);    //隐藏固定字段

        int baseDataIndex = 0;
        int assistantDataIndex = 0;
        int textDataIndex = 0;
        FlexHandler flexHandler = getFlexHandler();

        for(int i=0; i < flexHandler.getFlexSize();i++) {
            //列数超出上限则不再显示更多的列到表格上
            if (LeftTreeUtil.isOutOfIndex(this.getView(), baseDataIndex + assistantDataIndex, textDataIndex)) {
                break;
            }
            FlexProperty flexProp = flexHandler.getFlexProperty(i);
            if(flexProp == null) continue;

            String entityId = null;
            String valuetype = flexProp.getValueType();
            String displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
            IClientViewProxy service = getView().getService(IClientViewProxy.class);
            String showType = flexHandler.getShowType(i);
            if ("1".equals(valuetype)) {
                entityId = flexProp.getValueSource();
            } else if ("2".equals(valuetype)) {
                entityId = "bos_assistantdata_detail";
            }

            //指定和分类展示左边树形中编码和名称显示需要去掉
            if (!"1".equals(showType) && getGroupAssistKey().contains(entityId)) {
                //合并的维度
                grid.setColumnProperty(TREE_NAME, "header", flexProp.getName());
                grid.setColumnProperty(TREE_NAME, "vi", true);
                grid.setColumnProperty(TREE_NAME, "l", true);

            } else {
                if (!"1".equals(showType)) { }

                if("3".equals(valuetype)) {
                    LeftTreeUtil.gridSetHVL(grid,PREFIX_TXT+textDataIndex,flexProp.getName().toString(),true);
                    textDataIndex++;
                }else if("1".equals(valuetype)){
                    service.invokeControlMethod(treeEntryKey, "setColEditorProp", new Object[]{BASEDATA + baseDataIndex, "dsp", displayProperty});
                    BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(BASEDATA+baseDataIndex);
                    prop.setBaseEntityId(entityId);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                    LeftTreeUtil.gridSetHVL(grid,BASEDATA+baseDataIndex,flexProp.getName().toString(),true);
                    baseDataIndex++;
                }else if("2".equals(valuetype)){
                    // Assistant columns get their display property and header here; their
                    // property's entity and type are left as they are.
                    service.invokeControlMethod(treeEntryKey, "setColEditorProp", new Object[]{PREFIX_AD + assistantDataIndex, "dsp",displayProperty });
                    LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, flexProp.getName().toString(), true);
                    assistantDataIndex++;
                }

            }
        }
    }

    private void createData(Map<String,String> keyMap, Map<String, Object> paramMap ){
        IPageCache cache = this.getPageCache();

        // In tree mode, either merged or a cached tree dimension, the structural columns are added
        // so that rows carry id, pid, group flag and level. The isGroupNode key reads the dataset
        // column isgroupnode.
        if(keyMap.get(TREE_NAME) !=null || cache.get(TREE_NAME) !=null){
            keyMap.put("id","id");
            keyMap.put("pid","pid");
            keyMap.put("isGroupNode","isgroupnode");
            keyMap.put("level","level");
        }
        // Both maps are cached as JSON. refresh and getRowEntityMap read them back from here, so
        // they outlive this request.
        cache.put("paramMap",SerializationUtils.toJsonString(paramMap));
        cache.put("keyMap",SerializationUtils.toJsonString(keyMap));

        this.refreshEntryValue(keyMap,paramMap);
    }


    /**
     * Rebuilds the left grid. Each keyMap key becomes a field of the setter, the existing rows are
     * deleted inside beginInit, and the left dataset is queried with paramMap. A null dataset
     * leaves the grid empty. Any error is only logged.
     */
    private void refreshEntryValue(Map<String,String> keyMap, Map<String, Object> paramMap ) {
        TableValueSetter vs = new TableValueSetter();
        for (String key : keyMap.keySet()) {
            vs.addField(key);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        model.beginInit();
        model.deleteEntryData(treeEntryKey);
        SubsiDiaryLeftQueryHelper leftQueryHelper = new SubsiDiaryLeftQueryHelper();

        try (DataSet ds = leftQueryHelper.getLeftSet(this.getQueryParam(), paramMap,true)) {
            if (ds == null) {
                model.endInit();
                this.getView().updateView(treeEntryKey);
                return;
            }
            List<String> dsList = GLUtil.getDataSetCols(ds);
            //合并
            if (paramMap.get("standardId") != null && (keyMap.get(TREE_NAME) != null || paramMap.get(TREE_NAME)!=null)) {
                dsList.removeIf(x -> x.equals(TREE_NAME));
                String treeName = (String) paramMap.get(TREE_NAME);
                String showType = (String) paramMap.get(treeName);
                if ("name".equals(showType) || "".equals(showType)) {
                    dsList.add(TREE_NAME);   //只显示名称
                } else if("number".equals(showType)){
                    dsList.add("treenumber  treename");
                }  else {
                    dsList.add("treename + ',' + treenumber  treename");
                }
            }
            // The bare number column is removed in every case; the tree label already contains it
            // when it is needed.
            dsList.removeIf(x -> x.equals("treenumber")); //移除编码显示字段

            DataSet result = ds.select(dsList.toArray(new String[0]));

            // The flat list is filled by createValue. Tree mode is filled by the helper and then
            // collapsed to the stored asstlevel, where 0 means fully expanded.
            if (keyMap.get(TREE_NAME) == null && paramMap.get(TREE_NAME) == null) {
                createValue(result, vs, model,keyMap);
            } else {
                // 逐级显示时按指定级次折叠树形
                int level = 0;
                if(paramMap.get("asstlevel")!=null){
                    level = (Integer) paramMap.get("asstlevel");
                }
                leftQueryHelper.createMulTreeValue(result, vs, model,keyMap,this.getView());
                collapseEntry(level);
            }
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * Fills one setter row per dataset row, in setter field order. Each field reads the dataset
     * column named by its keyMap value, for example basedata0 reads the flex field's column.
     * treename reads its own column.
     */
    private void createValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model,Map<String,String> keyMap) {
        Object[] obj = new Object[vs.getFields().size()];

        for (Row row : ds) {
            int i=0;
            for (String field : vs.getFields()) {
                if (field.equals(TREE_NAME)) {
                    obj[i] = row.get(TREE_NAME);
                }else{
                    obj[i] = row.get(keyMap.get(field));
                }
                i++;
            }
            vs.addRow(obj);
        }
        int count  = vs.getCount();
        //只有一行数据时，不需要展示左边导航面板
        if(1 == count) {
            SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
            splitContainer.setCollapse("grouppanelap",true);
        }   else {
            SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
            splitContainer.setCollapse("grouppanelap",false);
        }
        model.batchCreateNewEntryRow(treeEntryKey, vs);
        model.endInit();
        this.getView().updateView(treeEntryKey);
    }

    /**
     * Expands the whole tree, then collapses the group nodes whose level equals the given level.
     * Example: with level 2, every group row at level 2 is collapsed, so only levels 1 and 2 stay
     * visible. Levels are compared as text.
     */
    private void collapseEntry(int level){
        TreeEntryGrid entryGrid = this.getControl(treeEntryKey);
        entryGrid.setCollapse(false);
        if(level > 0){
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(treeEntryKey);
            Set<Integer> rows = new HashSet<>();
            String levelStr = level+"";
            for (int i = 0; i < count; i++) {
                String elevel = model.getValue( "level", i) + "";
                if (levelStr.equals(elevel) && (Boolean)model.getValue( "isGroupNode",i)) {
                    rows.add(i);
                }
            }
            if(!rows.isEmpty()){
                int[] row =  new int[rows.size()];
                int index = 0;
                for (int i: rows) {
                    row[index++] = i;
                }
                entryGrid.collapse(row);
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // The map keeps the previous row's account masterid, currency and period. Rows with a
        // missing or zero account are labelled as subtotals and skipped, and they do not update
        // the map.
        HashMap<String,String> map = new HashMap<>();
        Long defaultOrg = queryParam.getFilter().getLong("org");
        String accountNameField = GLUtil.getAcctNameBySysParam(defaultOrg);
        boolean isBaseCur = isBaseCurrency(queryParam.getFilter());
        boolean hasShowPrice = isShowPrice();
        for(DynamicObject row : rowData){
            if(row.getDynamicObject("accountid")==null || row.getDynamicObject("accountid").getLong("id")==0 ){
                row.set("accountnumber",ResManager.loadKDString("小计", "AssistTotalTreeFormRpt_3", "fi-gl-formplugin"));
                row.set("accountname","");
                row.set("measureunitid", null);
                continue;
            }
            Long accountid = (Long)row.getDynamicObject("accountid").getLong("masterid");   // 按masterid合并处理
            DynamicObject account = row.getDynamicObject("accountid");
            BigDecimal beginAmount = (BigDecimal) row.getBigDecimal("beginlocal");
            BigDecimal endAmount = (BigDecimal) row.getBigDecimal("endlocal");

            // A non-zero balance takes the account's direction. Direction "-1" negates the
            // foreign, local and quantity values. Example: endlocal -500 on a "-1" account becomes
            // 500 with enddc "-1". A zero or missing balance gets direction "0".
            if(beginAmount != null && !GLUtil.isZero(beginAmount)) {
                if (account != null) {
                    String dc = account.getString("dc");
                    row.set("begindc", dc);
                    if (dc.equals("-1")) {
                        row.set("beginfor", row.getBigDecimal("beginfor").negate());
                        row.set("beginlocal", row.getBigDecimal("beginlocal").negate());
                        row.set("beginqty", row.getBigDecimal("beginqty").negate());
                    }
                }
            }else{
                row.set("begindc","0");
            }

            if(endAmount != null && !GLUtil.isZero(endAmount)) {
                if (account != null) {
                    String dc = account.getString("dc");
                    row.set("enddc", dc);
                    if (dc.equals("-1")) {
                        row.set("endfor", row.getBigDecimal("endfor").negate());
                        row.set("endlocal", row.getBigDecimal("endlocal").negate());
                        row.set("endqty", row.getBigDecimal("endqty").negate());
                    }
                }
            }else{
                row.set("enddc","0");
            }

            long currencyid = 0L;
            if(row.getDynamicObject("currencyid")!=null && row.getDynamicObject("currencyid").getLong("id") != 0 ){
                currencyid = row.getDynamicObject("currencyid").getLong("id");
            }
            long periodid = 0L;
            if(row.getDynamicObject("periodid")!=null && row.getDynamicObject("periodid").getLong("id") != 0 ){
                //期间取id
                periodid = row.getDynamicObject("periodid").getLong("id");
            }
            // For account rows (rowtype 1), the account number is blanked when masterid and period
            // both match the previous row, so repeated lines show the account once. Otherwise the
            // number and the name chosen by the org's system parameter are written.
            if(row.getInt("rowtype")==1){
                //处理科目显示，如果上一行和当前行一致，则科目编码显示为空
                if(!map.isEmpty()) {
                    long accountidCache = Long.parseLong(map.get("accountid"));
                    long currencyidCache = Long.parseLong(map.get("currencyid"));
                    long periodidCache = Long.parseLong(map.get("periodid"));
                    if (accountidCache == accountid.longValue() && periodidCache == periodid) {
                        row.set("accountnumber", null);
                    } else {
                        //行数据是科目明细，修改accountname为科目名称，进行区分
                        row.set("accountnumber", account.getString("number"));
                        row.set("accountname",account==null?"":account.getString(accountNameField));
                    }
                }else{
                    row.set("accountnumber", account.getString("number"));
                    row.set("accountname",account==null?"":account.getString(accountNameField));
                }
            }

            //放入map，用于判断是否一致
            map.put("accountid",String.valueOf(accountid));
            map.put("currencyid",String.valueOf(currencyid));
            map.put("periodid",String.valueOf(periodid));
            // 单价的处理
            if (hasShowPrice) {
                String field = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
                setPrice(isBaseCur, row, field);
            }
        }

       // The amount types depend on the columns this report produced. The final pass merges the
       // debit and credit columns and applies the begin and end balance directions.
       List<String> amountTypes = getAmountType(rowData.getDynamicObjectType().getProperties());
       ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg, queryParam.getFilter().getLong("accounttable"));
       param.setMergeDebitAndCreditCol(Boolean.TRUE);
       param.setAmountTypes(amountTypes);
       param.addBalAndDCField("begin", "begindc");
       param.addBalAndDCField("end", "enddc");
       ReportUtils.showRowDataByActDC(param, rowData);
    }

    /**
     * 是否显示单价
     */
    private boolean isShowPrice() {
        // Prices need the showqty filter and the p_showprice system parameter of the cached parent
        // org, which is 0 when not cached. A missing parameter counts as false.
        boolean showQty = getQueryParam().getFilter().getBoolean("showqty");
        if (!showQty) {
            return false;
        }
        Long orgId = getParentOrg();
        Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", orgId);
        return showPrice == null ? false : showPrice.booleanValue();
    }

    private Object getOrgId() {
        // 从缓存获取组织
        String orgStr = this.getPageCache().get("_parentOrg");
        Object orgId;
        if (kd.bos.util.StringUtils.isEmpty(orgStr)) {
            orgId = this.getModel().getValue("org_id");
        } else {
            orgId = Long.parseLong(orgStr);
        }
        return orgId;
    }

    private boolean isBaseCurrency(FilterInfo filter) {
        // Same base-currency rule as afterCreateColumn, but the book is found from getOrgId
        // instead of the filter's org.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys((long)this.getOrgId(), filter.getLong("booktype"));
        String currencyId = filter.getString("currency");
        String baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
        return currencyId != null && (currencyId.equals(baseCurrencyId) || currencyId.equals("basecurrency"));
    }

    private void setPrice(boolean isBaseCur, DynamicObject row, String field) {
        // Base currency divides local amounts, and any other currency divides foreign amounts.
        String suffix = "local";
        if(!isBaseCur){
            suffix = "for";
        }
        // Each template item such as begin# expands to beginqty, beginlocal or beginfor, and
        // beginprice. Price is amount divided by quantity at 10 decimals with rounding mode 4
        // (half up). Example: 100 / 3 gives 33.3333333333. A zero quantity leaves the price
        // untouched.
        for (String fieldItem : field.split(",")) {
            String qty = fieldItem.replace("#", "qty");
            BigDecimal qtyBig = row.getBigDecimal(qty);
            if (qtyBig.compareTo(BigDecimal.ZERO) != 0) {
                // 本位币取本位币金额，否则取原币金额计算单价
                String original = fieldItem.replace("#", suffix);
                String price = fieldItem.replace("#", "price");
                BigDecimal priceB = row.getBigDecimal(original).divide(qtyBig, 10, 4);
                row.set(price, priceB);
            }
        }
    }

    private Long getParentOrg(){
        // A blank cached value gives 0L, which then serves as the org for the system parameter
        // lookup.
        String parentOrg = this.getPageCache().get("_parentOrg");
        if (StringUtils.isBlank(parentOrg)) {
            return 0L;
        }
        return Long.valueOf(parentOrg);
    }

    /**
     * 获取所有参与计算的金额类型（本位币，原币，数量）
     */
    private List<String> getAmountType(DataEntityPropertyCollection propertys) {
        // The local amount is always included; foreign and quantity are added only when the row
        // type has the beginfor or beginqty property.
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("local");
        if(propertys.containsKey("beginfor")){
            amountTypes.add("for");
        }
        if(propertys.containsKey("beginqty")){
            amountTypes.add("qty");
        }
        return amountTypes;
    }

    FlexHandler getFlexHandler(){
        // Builds a new handler around the current report view on every call.
        return new FlexHandler((ReportView)this.getView());
    }

}
