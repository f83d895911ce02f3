/*
 * Shows an income statement for the selected organizations, view, book type, account table, period
 * type and period, filling the entry grid from balances gathered on a background thread. Refresh,
 * new-page creation and changes to any filter field all reach setValue, which needs the serialized
 * child-organization set in the page cache and does nothing without it. The worker thread and
 * onProgress share state only through the page-cache keys isFinish, isSuccess and queryData, so
 * the grid is filled only after the worker has set isFinish. Grid hyperlinks open an account
 * balance report, the edit toolbar item opens the income edit form, and export writes the grid's
 * four columns.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.GLRptTemplatePlugin;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AnalysisRptUtils;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.TaxReportFormHelper;

public class IncomeShowPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(IncomeShowPlugin.class);
    private static final String refresh = "refresh";
    private static final String reportEdit = "reportedit";

    private static final String period = "period";
    private static final String orgView = "orgview";
    private static final String bookType = "booktype";
    private static final String accTable = "accounttable";
    private static final String periodType = "periodtype";

    private static final String entryKey = "entryentity";
    private static final String index = "index";
    private static final String project = "project";
    private static final String balrowId = "balrowid";
    private static final String currentPeriod = "currentperiod";
    private static final String yearCount = "yearcount";

    public static final String IS_FINISH = "isFinish";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String QUERY_DATA = "queryData";
    public static final String PROGRESSBARAP = "progressbarap";
    /**
     * Static, so one counter is shared by every instance of this plugin in the JVM; setValue
     * resets it to 1 and each showLoading call advances it to drive the displayed percent.
     */
    private static int processTime = 1;

    @Override
    public void initialize() {
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid control = (EntryGrid)this.getControl("entryentity");
        control.addHyperClickListener((evt) -> {
            this.showAccountBalanceRpt(evt);
        });
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }


    private void showAccountBalanceRpt(HyperLinkClickEvent evt) {
        // Grid rows are zero-based but the report helper takes a one-based row, so the first row
        // is passed as 1. Column 1 stands for the currentperiod cell, 2 for the yearcount cell,
        // and 0 for any other hyperlinked field.
        int rowIndex = evt.getRowIndex()+1;
        int colIndex = 0;
        switch (evt.getFieldName()){
            case "currentperiod":
                colIndex = 1;
                break;
            case "yearcount":
                colIndex = 2;
                break;
            default:
                break;
        }
        // The row's project is still read with the zero-based index from the event.
        DynamicObject item = (DynamicObject)this.getModel().getValue("project", evt.getRowIndex());
        AnalysisRptUtils.showAccountBalanceRpt(this,item,rowIndex,colIndex,"income");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (reportEdit.equals(key)) {
            this.showIncomeEdit();
        }else if (refresh.equals(key)) {
            // Refresh does nothing until the serialized child-organization set has been stored in
            // the page cache.
            String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
            if (childOrgSetStr == null) return;
            Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            setValue(childOrgSet);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // Only export is intercepted. It passes the report header lines, the entry rows, the fixed
        // column list in display order, the base currency and the operation's permission item to
        // the exporter, then opens the returned URL in this view.
        if (op.getOperateKey().equals("export")) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            FormExportUtil export = new FormExportUtil();
            List<String> headInfo = AnalysisRptUtils.buildReportHeadInfo(this);
            List<String> fieldList = new ArrayList<>();
            fieldList.add("index");
            fieldList.add("project");
            fieldList.add("currentperiod");
            fieldList.add("yearcount");
            String url = export.export(headInfo,model.getEntryEntity("entryentity"),fieldList,view,(DynamicObject)model.getValue("basecurrency"),op.getPermissionItemId());
            export.openUrl(url,view);
        }
    }

    private void showIncomeEdit() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<Long> orgIds = this.getOrgValue();
        long orgViewId = (long)model.getValue("orgview_id");
        long bookTypeId = (long)model.getValue("booktype_id");
        long accTableId = (long)model.getValue("accounttable_id");
        String infoTip = "";
        // Checks run in order and only the first failure sets the tip: no organization, more than
        // one, then a zero (unselected) view, book type or account table id, and last the
        // permission check for the single organization.
        if (orgIds.isEmpty()) {
            infoTip = ResManager.loadKDString("请先选择核算组织", "IncomeShowPlugin_0", "fi-gl-formplugin", new Object[0]);
        } else if (orgIds.size() > 1) {
            infoTip = ResManager.loadKDString("请选择单个核算组织进行编辑", "IncomeShowPlugin_1", "fi-gl-formplugin", new Object[0]);
        } else if (orgViewId == 0L) {
            infoTip = ResManager.loadKDString("请先选择组织视图", "IncomeShowPlugin_2", "fi-gl-formplugin", new Object[0]);
        } else if (bookTypeId == 0L) {
            infoTip = ResManager.loadKDString("请先选择账簿类型", "IncomeShowPlugin_3", "fi-gl-formplugin", new Object[0]);
        } else if (accTableId == 0L) {
            infoTip = ResManager.loadKDString("请先选择科目表", "IncomeShowPlugin_4", "fi-gl-formplugin", new Object[0]);
        } else {
            // Organizations on which the user holds the NEW permission for this form's entity; the
            // selected one must be among them.
            List<Long> listId = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true, PermissonType.NEW);
            Long orgId = orgIds.get(0);
            if (!listId.contains(orgId)) {
                infoTip = ResManager.loadKDString("无“利润表”的“新增”权限，请联系管理员。", "IncomeShowPlugin_5", "fi-gl-formplugin", new Object[0]);
            }
        }
        if (!infoTip.isEmpty()) {
            view.showTipNotification(infoTip);
        } else {
            // The edit form opens in a new main tab and receives the selection, the type "income"
            // and the isLeafOrg value taken as-is from the page cache.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gl_incomeedit");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            Long orgId = orgIds.get(0);
            showParameter.setCustomParam("orgId", orgId);
            showParameter.setCustomParam("orgViewId", orgViewId);
            showParameter.setCustomParam("bookTypeId", bookTypeId);
            showParameter.setCustomParam("accTableId", accTableId);
            showParameter.setCustomParam("type", "income");
            String isLeafOrg = (String) this.getPageCache().get("isLeafOrg");
            showParameter.setCustomParam("isLeafOrg", isLeafOrg);
            FormShowParameter parent = view.getFormShowParameter();
            // The new form is given this view's parent page id, so it sits under the same parent
            // as this view rather than under this view.
            showParameter.setParentPageId(parent.getParentPageId());
            view.showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new page is filled with the same cache guard as refresh.
        String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
        if (childOrgSetStr == null) return;

        Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
        setValue(childOrgSet);
    }



    private void setValue(Set<Long> childOrgSet) {
        List<Long> orgIds = this.getOrgValue();
        // With no organization selected the grid is left as it is; otherwise the rows are cleared
        // before the checks below, so a failed multi-organization check leaves an empty grid.
        if (orgIds.isEmpty()) {
            return ;
        }
        this.getModel().deleteEntryData("entryentity");

        long orgViewId = (long)this.getModel().getValue("orgview_id");
        long bookTypeId = (long)this.getModel().getValue("booktype_id");
        long accTableId = (long)this.getModel().getValue("accounttable_id");
        long periodTypeId = (long)this.getModel().getValue("periodtype_id");
        long periodId = (long)this.getModel().getValue("period_id");

        int amtprecision = 2;
        DynamicObject basecurrency = (DynamicObject)this.getModel().getValue("basecurrency");
        if (basecurrency != null) {
            basecurrency.getInt("amtprecision");
        }
        // With several organizations, at least one must own an account book flagged as a business
        // unit, and their common parent must have an income edit definition for this account table
        // and book type; either failure shows a tip and returns before the background job starts.
        if (orgIds.size() > 1) {
            Set<Long> mulSelectedEntityOrg = this.getEntityOrg(orgIds);
            if (mulSelectedEntityOrg.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织", "IncomeShowPlugin_11", "fi-gl-formplugin", new Object[0]));
                return;
            }

            long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
            DynamicObjectCollection parentBalSheet = TaxReportFormHelper.getIncomeEdits(Collections.singleton(parentOrg), accTableId, "income", new QFilter("booktype", "=", bookTypeId).toArray());
            if (parentBalSheet == null || parentBalSheet.isEmpty()) {
                DynamicObject pOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
                // If the parent organization cannot be loaded, an empty name is formatted into the
                // message.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "IncomeShowPlugin_12", "fi-gl-formplugin", new Object[0]), pOrg != null ? pOrg.getString("name") : ""));
                return;
            }
        }
        ((ProgressBar)(getControl(PROGRESSBARAP))).start();
        // The worker stores the amount rows as JSON under queryData together with the success
        // flag. isFinish is set in finally so polling stops even after an exception, which is
        // logged and records isSuccess as false.
        GLThreadService.submit("income", ()->{
            try {
                List<List<BigDecimal>> rowAmountList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "income", 2, amtprecision);
                this.getPageCache().put(QUERY_DATA, SerializationUtils.toJsonString(rowAmountList));
                this.getPageCache().put(IS_SUCCESS, "true");
            }catch (Exception e){
                getPageCache().put(IS_SUCCESS, "false");
                LOGGER.error(e.getMessage(), e);
                return;
            }finally {
                this.getPageCache().put(IS_FINISH, "true");
            }
        });
        // Restarts the counter so the first loading text reads 3 percent.
        processTime = 1;
        showLoading();
    }

    private Set<Long> getEntityOrg(List<Long> filterOrg) {
        Set<Long> result = new HashSet(8);
        QFilter orgFiler = new QFilter("org", "in", filterOrg);
        QFilter entityFilter = new QFilter("isbizunit", "=", Boolean.valueOf(true));
        // Account books whose org is in the list and whose isbizunit is true; the set holds their
        // distinct org ids and is empty when no selected organization qualifies.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org", new QFilter[]{orgFiler, entityFilter}, null)) {
            for (Row row : dataSet) {
                result.add(row.getLong("org"));
            }
        }

        return result;
    }


    /**
     * 批量设置单据值
     */
    private void batchSetValue(long orgId, long accTableId, long bookTypeId, String type, List<List<BigDecimal>> resultList) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit and endInit enclose the whole batch, and endInit comes only after the rows are
        // created.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("index", new Object[0]);
        vs.addField("project", new Object[0]);
        vs.addField("balrowid", new Object[0]);

        //获取组织对应的报表编辑
        Set<Long> orgSet = new HashSet<>();
        orgSet.add(orgId);
        // Row skeletons come from the organization's income edit definition when one exists: row i
        // gets index i+1 with that entry's project and balrowid. Otherwise the default project
        // list for the type is used and balrowid equals the index, so the third project gets index
        // 3 and balrowid 3.
        DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdit(orgSet, accTableId, type, new QFilter("booktype", "=", bookTypeId).toArray());
        if (collection != null && collection.size() > 0) {
            for(int i = 0; i < collection.size(); ++i) {
                DynamicObject dynamicObject = (DynamicObject)collection.get(i);
                vs.addRow(new Object[]{i+1, dynamicObject.get("project"), dynamicObject.get("balrowid")});
            }
        } else {
            List<Long> projects = TaxReportFormHelper.getProjects(type);
            for(int i = 0; i < projects.size(); ++i) {
                vs.addRow(new Object[]{i+1, projects.get(i),i+1});
            }
        }

        for (List<BigDecimal> row : resultList){
            vs.addField("currentperiod", new Object[]{row.get(0)});
            vs.addField("yearcount", new Object[]{row.get(1)});
        }

        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
    }

    private void setTotalAmount(List<List<BigDecimal>> rowAmountList){
        IDataModel model = this.getModel();
        // The helper maps a one-based row position to its amount pair; putValue writes the pair to
        // grid row position-1, so position 1 fills the first row.
        Map<Integer, List<BigDecimal>> totalIndexToRowAmountMap = TaxReportFormHelper.getIncomeIndexAmount(rowAmountList);

        for (Map.Entry<Integer, List<BigDecimal>> entry : totalIndexToRowAmountMap.entrySet()) {
            int position = entry.getKey();
            List<BigDecimal> amountList = entry.getValue();

            this.putValue(model, amountList, position);
        }

    }

    private void putValue(IDataModel model, List<BigDecimal> data, int position) {
        // data must hold at least two amounts: index 0 goes to currentperiod and index 1 to
        // yearcount.
        model.setValue(currentPeriod, data.get(0), position-1);
        model.setValue(yearCount, data.get(1), position-1);
    }


    private void setProgressBar(Set<Long> childOrgSet, List<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision){
        Map<String, List<String>> map = new HashMap<>();
        // Builds the show parameter for another form through the helper, passing the full
        // selection, an empty map and the precision, then opens that form.
        FormShowParameter para = TaxReportFormHelper.FinMainIndexFormShow("income", childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, map, amtprecision);
        this.getView().showForm(para);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only the first entry of the change set is examined, and clearing a field (new value
        // null) triggers no reload.
        Object newObj = args.getChangeSet()[0].getNewValue();
        if (newObj == null) {
            return;
        }

        String childOrgSetStr;
        Set childOrgSet;
        // A change to any of these six filter fields reloads the grid through setValue, provided
        // the child-organization set is cached.
        switch(propertyName) {
            case "orgs":
            case "orgview":
            case "booktype":
            case "accounttable":
            case "periodtype":
            case "period":
            childOrgSetStr = (String)this.getPageCache().get("childOrgSet");
            if (childOrgSetStr == null) {
                return;
            }

            childOrgSet = (Set) GLUtil.fromSerializedString(childOrgSetStr);
            this.setValue(childOrgSet);
            break;
        }

    }

    protected List<Long> getOrgValue() {
        // Each entry of the orgs multi-select holds its org id in fbasedataid_id; the list follows
        // the collection's order and may be empty.
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
        return (List)orgs.stream().map((x) -> {
            return x.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // A missing cache key parses as false, so a tick before the worker finishes only refreshes
        // the loading text.
        boolean isFinish = Boolean.parseBoolean((String) this.getPageCache().get(IS_FINISH));
        boolean isSuccess = Boolean.parseBoolean((String) this.getPageCache().get(IS_SUCCESS));
        ProgressBar bar = (ProgressBar)(this.getControl(PROGRESSBARAP));
        if(isFinish){
            bar.stop();
            if(isSuccess){
                String queryData = this.getPageCache().get(QUERY_DATA);
                List<List<BigDecimal>> rowAmountList = (List<List<BigDecimal>>) SerializationUtils.fromJsonString(queryData, List.class);
                // The three keys are cleared once read, so the next run's polling cannot pick up
                // this result.
                this.getPageCache().remove(IS_FINISH);
                this.getPageCache().remove(IS_SUCCESS);
                this.getPageCache().remove(QUERY_DATA);

                List<Long> orgIds = this.getOrgValue();
                IDataModel model = this.getModel();
                String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
                Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
                long orgViewId = (long)model.getValue("orgview_id");
                long bookTypeId = (long)model.getValue("booktype_id");
                long accTableId = (long)model.getValue("accounttable_id");
                long periodTypeId = (long)model.getValue("periodtype_id");
                long periodId = (long)model.getValue("period_id");

                int amtprecision = 2;
                // The common parent of the selection decides which row layout batchSetValue uses.
                Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
                batchSetValue(orgId, accTableId, bookTypeId, "income", rowAmountList);

                this.getView().updateView("entryentity");
                String formId = this.getView().getFormShowParameter().getFormId();
                // Total rows are filled here only for forms other than gl_showincome.
                if(!"gl_showincome".equals(formId)){
                    setTotalAmount(rowAmountList);
                }
                setProgressBar(childOrgSet,orgIds,orgViewId,bookTypeId,accTableId,periodTypeId,periodId,amtprecision);
            }
            // Loading is hidden once the job has finished, whether or not it succeeded.
            this.getView().hideLoading();
        }else {
            showLoading();
        }
    }

    private void showLoading(){
        // The percent rises by 3 per call and is capped at 99: the 33rd call shows 99, and the
        // 34th would give 102 but also shows 99, so it never reaches 100 before the job finishes.
        int percent = processTime*3 > 99 ? 99 :processTime*3;
        this.getView().showLoading(new LocaleString(String.format(ResManager.loadKDString("数据正在查询，进度：%1$s%%","IncomeShowPlugin_13", "fi-gl-formplugin", new Object[0]), percent)));
        processTime++;
    }
}
