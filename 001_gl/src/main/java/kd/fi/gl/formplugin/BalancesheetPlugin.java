/*
 * Shows a balance sheet with asset and equity grids. It also opens the report editor, drills down
 * to account balances, and exports both grids to an Excel workbook. Changing an organization,
 * view, book type, account table, period type or period, clicking refresh, or creating the form
 * starts a background task. That task collects the balances and leaves its result and the success
 * and finish flags in the page cache. The progress bar polls that cache through onProgress, then
 * fills the grids, either from the single organization's template rows or from the common parent's
 * template. The cached child organization set must exist before any reload runs.
 */
package kd.fi.gl.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatObject;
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
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.GLRptTemplatePlugin;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AnalysisRptUtils;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.TaxReportFormHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * 资产负债表插件
 */
public class BalancesheetPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener{
    private static final Log LOGGER = LogFactory.getLog(BalancesheetPlugin.class);
    private static final String refresh = "refresh";
    private static final String reportEdit = "reportedit";
    private static final String export = "export";
    private static final String formEdit = "gl_balancesheetedit";
    private static final String period = "period";
    private static final String orgView = "orgview";
    private static final String bookType = "booktype";
    private static final String accTable = "accounttable";
    private static final String periodType = "periodtype";
    private static final String assetEntryKey = "assetentryentity";
    private static final String equityEntryKey = "equityentryentity";
    private static final String assetRow = "assetrow";
    private static final String equityRow = "equityrow";
    private static final String asset = "asset";
    private static final String equity = "equity";
    private static final String balrowId = "balrowid";
    private static final String assetBegin = "assetbegin";
    private static final String assetClose = "assetclose";
    private static final String equityBegin = "equitybegin";
    private static final String equityClose = "equityclose";
    
    
    /**
     * Selects each asset entry's sequence and item, aliased seq and asset, so the rows can be read
     * back by those short names.
     */
    private static final String Default_BalSheet_Asset_Query_Fields = "assetentryentity.seq seq, assetentryentity.asset asset";
    /**
     * Equity counterpart of the asset selection, with its rows read back as seq and equity.
     */
    private static final String Default_BalSheet_Equity_Query_Fields = "equityentryentity.seq seq, equityentryentity.equity equity";
    /**
     * Page cache key the background query sets to "true" in its finally block, so the poller can
     * tell the query has ended, whether it succeeded or failed.
     */
    public static final String IS_FINISH = "isFinish";
	/**
	 * Page cache key holding "true" or "false" for the outcome of the background query.
	 */
	public static final String IS_SUCCESS = "isSuccess";
	/**
	 * Page cache key holding the JSON form of the collected balances, keyed by entry name.
	 */
	public static final String QUERY_DATA = "queryData";
	public static final String PROGRESSBARAP = "progressbarap";
	/**
	 * Counts polling ticks to derive the loading percentage; being static, it is shared by every
	 * instance of this plugin class.
	 */
	private static int  processTime =1;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the refresh, report edit, export and period controls for clicks, so the
        // handlers below receive their events.
        this.addClickListeners(new String[]{refresh,reportEdit,export,period});
        this.addItemClickListeners(new String[]{"toolbarap"});
        EntryGrid control = (EntryGrid)this.getControl("assetentryentity");
        // Each grid passes its own type, so a hyperlink click knows whether it came from the asset
        // side or the equity side.
        control.addHyperClickListener(evt -> showAccountBalanceRpt(evt, asset));
        EntryGrid control1 = (EntryGrid)this.getControl("equityentryentity");
        control1.addHyperClickListener(evt -> showAccountBalanceRpt(evt, equity));
        
        // Without this listener onProgress is never called, and the background query's cached
        // result would never reach the grids.
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
    }
    
    private void showAccountBalanceRpt(HyperLinkClickEvent evt, String type) {
        // The drill-down uses a 1-based row while the grid reports 0-based, so grid row 4 is
        // passed as 5.
        int rowIndex = evt.getRowIndex() + 1;
        // Column codes 1 to 4 name asset begin, asset close, equity begin and equity close. For
        // example, a click on equityclose gives column 4 and reads the item from the equity field.
        int colIndex = 0;
        String field = "";
        String fieldName = evt.getFieldName();
        if(asset.equals(type)) {
            switch (fieldName) {
                case assetBegin:
                    colIndex = 1;
                    field = asset;
                    break;
                case assetClose:
                    colIndex = 2;
                    field = asset;
                    break;
                default:
                    break;
            }
        } else {
            switch (fieldName) {
                case equityBegin:
                    colIndex = 3;
                    field = equity;
                    break;
                case equityClose:
                    colIndex = 4;
                    field = equity;
                    break;
                default:
                    break;
            }
        }
        // Passes the item on the clicked row, the translated row and the column code to the shared
        // account balance drill-down for the balance sheet report.
        DynamicObject item = (DynamicObject)this.getModel().getValue(field, evt.getRowIndex());
        AnalysisRptUtils.showAccountBalanceRpt(this, item,rowIndex,colIndex,"balancesheet");
    }



    @Override
    public void afterCreateNewData(EventObject e) {
    	// The child organization set is serialized into the page cache. When it is absent the form
    	// is left empty, with no loading and no coloring.
    	String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
		if (childOrgSetStr == null) {
			return;
		}
        Set<Long> childOrgSet =(Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
        setValue(childOrgSet);
        setCellBackColor();
    }
    
    /**
     * Paints a pale yellow background on fixed row indexes in every column of both grids. The
     * asset grid uses rows 11, 29 and 38; the equity grid uses rows 12, 25, 26, 37 and 38. These
     * indexes must stay in step with the row layout of the report.
     */
    public void setCellBackColor() {
        EntryGrid assetGrid = (EntryGrid) this.getControl(assetEntryKey);
        EntryGrid equitGrid = (EntryGrid)this.getControl(equityEntryKey);
        int [] assetIndexes = new int [] {11,29,38};
        assetGrid.setCellBackcolor(asset, "#fff8e1", assetIndexes);
        assetGrid.setCellBackcolor(assetRow, "#fff8e1", assetIndexes);
        assetGrid.setCellBackcolor(assetBegin, "#fff8e1", assetIndexes);
        assetGrid.setCellBackcolor(assetClose, "#fff8e1", assetIndexes);
        int [] equityIndexes = new int [] {12,25,26,37,38};
        equitGrid.setCellBackcolor(equity, "#fff8e1", equityIndexes);
        equitGrid.setCellBackcolor(equityRow, "#fff8e1", equityIndexes);
        equitGrid.setCellBackcolor(equityBegin, "#fff8e1", equityIndexes);
        equitGrid.setCellBackcolor(equityClose, "#fff8e1", equityIndexes);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Report edit opens the editor after validation. Refresh reloads the balances only when
        // the child organization set is cached.
        if (reportEdit.equals(key)) {
            showBalancesheetEdit();
        } else if (refresh.equals(key)) {
        	String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
    		if (childOrgSetStr == null) {
    			return;
    		}
            Set<Long> childOrgSet =(Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            setValue(childOrgSet);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        FormOperate op = (FormOperate) args.getSource();
        // Only the export operation is handled here. It passes on the permission item id, which is
        // then stored alongside the exported file.
        if (op.getOperateKey().equals(export))
            export(op.getPermissionItemId());
    }
    
    /**
     * Pairs the asset and equity rows by index so that each Excel row shows an asset line beside
     * an equity line.
     */
    public void export(String permissionItemId) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormExportUtil export = new FormExportUtil();
        List<String> headInfo = AnalysisRptUtils.buildReportHeadInfo(this);
        List<String> fieldList = new ArrayList<>();
        fieldList.add("seq");
        fieldList.add("asset");
        fieldList.add("assetbegin");
        fieldList.add("assetclose");
        fieldList.add("equity");
        fieldList.add("equitybegin");
        fieldList.add("equityclose");
        DynamicObjectCollection assetColl = (DynamicObjectCollection) model.getEntryEntity(assetEntryKey);
        DynamicObjectCollection equityColl = (DynamicObjectCollection) model.getEntryEntity(equityEntryKey);
        // The longer grid drives the row count. On equal sizes the equity grid counts as the
        // longer one, because the comparison is strict.
        DynamicObjectCollection maxColl = assetColl.size() > equityColl.size() ? assetColl : equityColl;
        DynamicObjectCollection minColl = assetColl.size() > equityColl.size() ? equityColl : assetColl;
        List<DynamicObject[]> list = new ArrayList<>(maxColl.size());
        for(int i = 0; i < maxColl.size(); i++) {
            DynamicObject maxDyn = maxColl.get(i);
            // When the grids differ in length, the shorter side is null past its end. For example,
            // with 40 equity rows and 39 asset rows, pair 39 has only an equity object.
            DynamicObject minDyn = i > minColl.size() - 1 ? null : minColl.get(i);
            list.add(new DynamicObject[]{maxDyn, minDyn});
        }
        // The base currency is handed on for number formatting before the workbook is written. The
        // returned URL is then opened in the view.
        String url = this.export(headInfo, list, fieldList, view, (DynamicObject)model.getValue("basecurrency"), permissionItemId);
        export.openUrl(url, view); 
    }


    /**
     * Runs the checks in order, and the first one that fails is shown as a tip. Editing needs
     * exactly one organization, a nonzero view, a nonzero book type and a nonzero account table,
     * plus add permission on that organization.
     */
    private void showBalancesheetEdit() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<Long> orgIds = this.getOrgValue();
        long orgViewId = (long)model.getValue("orgview_id");
        long bookTypeId = (long)model.getValue("booktype_id");
        long accTableId = (long)model.getValue("accounttable_id");
        String infoTip = "";
        if (orgIds.isEmpty()) {
            infoTip = ResManager.loadKDString("请先选择核算组织", "BalancesheetPlugin_0", "fi-gl-formplugin", new Object[0]);
        } else if (orgIds.size() > 1) {
            infoTip = ResManager.loadKDString("请选择单个核算组织进行编辑", "BalancesheetPlugin_1", "fi-gl-formplugin", new Object[0]);
        } else if (orgViewId == 0) {
            infoTip = ResManager.loadKDString("请先选择组织视图", "BalancesheetPlugin_2", "fi-gl-formplugin", new Object[0]);
        } else if (bookTypeId == 0) {
            infoTip = ResManager.loadKDString("请先选择账簿类型", "BalancesheetPlugin_3", "fi-gl-formplugin", new Object[0]);
        } else if (accTableId == 0) {
            infoTip = ResManager.loadKDString("请先选择科目表", "BalancesheetPlugin_4", "fi-gl-formplugin", new Object[0]);
        } else {
            // Lists the accounting organizations on which the user holds add permission for this
            // form's entity. The single selected organization must appear in that list.
            List<Long> listId = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true , PermissonType.NEW);
            Long orgId = orgIds.get(0);
            if (!listId.contains(orgId)) {
                infoTip = ResManager.loadKDString("无“资产负债表”的“新增”权限，请联系管理员。", "BalancesheetPlugin_5", "fi-gl-formplugin", new Object[0]);
            }
        }
        if (!infoTip.isEmpty()) {
            view.showTipNotification(infoTip);
            return;
        }
        // Opens the editor in a new main tab. It passes the selected ids, the report type, the
        // cached leaf organization flag and the current form's parent page id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formEdit);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        Long orgId = orgIds.get(0);
        showParameter.setCustomParam("orgId", orgId);
        showParameter.setCustomParam("orgViewId", orgViewId);
        showParameter.setCustomParam("bookTypeId", bookTypeId);
        showParameter.setCustomParam("accTableId", accTableId);
        showParameter.setCustomParam("type", "balancesheet");
        String isLeafOrg  = (String) this.getPageCache().get("isLeafOrg");
        showParameter.setCustomParam("isLeafOrg", isLeafOrg);
        FormShowParameter parent = view.getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * Clears both grids and starts the background balance query. The grids are refilled later by
     * onProgress from the page cache, not here.
     */
    private void setValue(Set<Long> childOrgSet) {
        IDataModel model = this.getModel(); 
        List<Long> orgIds = this.getOrgValue();
        // With no organization selected, nothing is cleared and the grids keep their previous
        // rows.
        if (orgIds.isEmpty()) {
            return;
        }
        model.deleteEntryData(assetEntryKey);
        model.deleteEntryData(equityEntryKey);
        long orgViewId = (long)model.getValue("orgview_id");
        long bookTypeId = (long)model.getValue("booktype_id");
        long accTableId = (long)model.getValue("accounttable_id");
        long periodTypeId = (long)model.getValue("periodtype_id");
        long periodId = (long)model.getValue("period_id");
        int amtprecision = 2;
        // Several organizations need at least one entity organization and a common parent that has
        // a balance sheet template. When this check fails, the grids stay empty and no query
        // starts.
        if(orgIds.size() > 1) {
            boolean checkParent  = checkParent(orgIds, accTableId, bookTypeId);
            if(!checkParent) {
                return;
            }
        }
        ((ProgressBar)this.getControl("progressbarap")).start();
		// The task writes the success flag before the finally block sets the finish flag. So by
		// the time the poller sees finish, the outcome is already in the cache. A failure is
		// logged and marked "false" instead of being thrown.
		GLThreadService.submit("balancesheet", () -> {
            try {
                List<String> entityTypes = Arrays.asList(assetEntryKey,equityEntryKey);
                Map<String, List<List<BigDecimal>>> balancesheet = new HashMap<>(entityTypes.size());
                for (String entityType : entityTypes) {
                    // Collects, for each entry type, a list of rows whose element 0 is used as the
                    // begin amount and element 1 as the closing amount.
                    balancesheet.put(entityType, TaxReportFormHelper.collectBal(orgIds, childOrgSet,orgViewId, bookTypeId,accTableId, periodTypeId,periodId,"balancesheet",entityType,4,true));
                }
				this.getPageCache().put(QUERY_DATA, SerializationUtils.toJsonString(balancesheet));
                this.getPageCache().put(IS_SUCCESS, "true");
            } catch (Exception e) {
            	this.getPageCache().put(IS_SUCCESS, "false");
                LOGGER.error(e.getMessage(), e);
			}
            finally {
                this.getPageCache().put(IS_FINISH, "true");
            }
        });
		// Restarts the counter so the first loading message shows 3 percent.
		processTime = 1;
		showLoading();
    }

    /**
     * 多组织批量切换组织填值
     * @param childOrgSet 要查询的下级组织
     * @param orgIds 组织
     * @param orgViewId 组织视图
     * @param bookTypeId 账簿类型
     * @param accTableId 科目表
     * @param periodTypeId 期间类型
     * @param periodId 期间
     * @param amtprecision 精度
     * @return 是否填值成功
     */
    private boolean multOrgBatchSetValue(Set<Long> childOrgSet,List<Long> orgIds,long orgViewId, long bookTypeId, long accTableId, long periodTypeId, long periodId, int amtprecision,
    		Map<String, List<List<BigDecimal>>> balancesheet) {
        // Fills the asset grid first, and fills the equity grid only if the asset step succeeded.
        // A missing parent template therefore stops the fill after the first notification.
        long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
        boolean result  = multOrgBatchSetValueByType(parentOrg,childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision,
        		assetEntryKey, balancesheet.get(assetEntryKey));
        if (result) {
            result = multOrgBatchSetValueByType(parentOrg,childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision,
            		equityEntryKey, balancesheet.get(equityEntryKey));
        }
        return result;
    }

    private boolean multOrgBatchSetValueByType(long parentOrg,Set<Long> childOrgSet,List<Long> orgIds, long orgViewId, long bookTypeId, long accTableId, long periodTypeId, long periodId, int amtprecision,
            String entityType, List<List<BigDecimal>> assetResultList) {
        // Picks the query fields and the order by seq for the entry being filled, so template row
        // i lines up with result row i.
        String selectFiled = assetEntryKey.equals(entityType) ? Default_BalSheet_Asset_Query_Fields : Default_BalSheet_Equity_Query_Fields;
        String orderby = assetEntryKey.equals(entityType) ? "assetentryentity.seq asc" : "equityentryentity.seq asc";
        DynamicObjectCollection parentAssetBalSheet = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(parentOrg), accTableId, new QFilter("booktype", "=", bookTypeId).toArray(), 
                selectFiled, orderby);
        // With no template for the common parent, the user is told the parent's name, or an empty
        // name if the organization cannot be loaded, and the fill reports failure.
        if(parentAssetBalSheet == null || parentAssetBalSheet.isEmpty()) {
            DynamicObject pOrg  = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
            getView().showTipNotification(String.format(ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "BalancesheetPlugin_7", "fi-gl-formplugin", new Object[0]),
                    pOrg != null ? pOrg.getString("name") : ""));
            return false;
        }
        buildParentSheet(parentAssetBalSheet, assetResultList, entityType);
        return true;
    }

    /**
     * Creates one grid row for each template row, with its seq, its item id, and the begin and
     * close amounts taken from the matching result row.
     */
    private void buildParentSheet(DynamicObjectCollection parentBalSheet, List<List<BigDecimal>> resultList, String entityType) {
        // When the template and the result differ in row count, nothing is written and the grid
        // stays empty, yet the caller still treats the step as successful.
        if(parentBalSheet.size() != resultList.size()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The rows are created between beginInit and endInit, and the grid is then refreshed with
        // updateView so the new rows appear.
        model.beginInit();
        if (assetEntryKey.equals(entityType)) {
        	TableValueSetter vs = new TableValueSetter();
        	vs.addField("seq");
        	vs.addField("asset");
        	vs.addField("assetbegin");
        	vs.addField("assetclose");
        	for(int i = 0; i < resultList.size(); i++) {
        		DynamicObject row = parentBalSheet.get(i);
                List<BigDecimal> balVal = resultList.get(i);
                Long assetId = row.getLong("asset");
        		vs.addRow(new Object[] {row.get("seq"),assetId,balVal.get(0),balVal.get(1)});
        	}
        	model.batchCreateNewEntryRow(assetEntryKey,vs);
        }
        else if (equityEntryKey.equals(entityType)) {
        	TableValueSetter vs = new TableValueSetter();
        	vs.addField("seq");
        	vs.addField("equity");
        	vs.addField("equitybegin");
        	vs.addField("equityclose");
        	for(int i = 0; i < resultList.size(); i++) {
        		DynamicObject row = parentBalSheet.get(i);
                List<BigDecimal> balVal = resultList.get(i);
                Long equityId = row.getLong("equity");
                vs.addRow(new Object[] {row.get("seq"),equityId,balVal.get(0),balVal.get(1)});
        	}
        	model.batchCreateNewEntryRow(equityEntryKey,vs);
        }
        model.endInit();
        getView().updateView(entityType);
    }

    /**
     * Returns the organizations in the list that have an account book flagged as a business unit.
     * An empty result means none of the selected organizations is an entity organization.
     */
    private Set<Long> getEntityOrg(List<Long> filterOrg) {
        Set<Long> result = new HashSet<Long>();
        QFilter orgFiler = new QFilter("org","in",filterOrg);
        QFilter entityFilter = new QFilter("isbizunit","=",true);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org", new QFilter[] {orgFiler,entityFilter}, null);
        try {
            for(Row row : dataSet) {
                result.add(row.getLong("org"));
            }
        }
        finally {
            // Closes the DataSet even when iteration throws, so the query resources are released.
            if(dataSet != null) {
                dataSet.close();
                dataSet = null;
            }
        }
        return result;
    }

    /**
     * Fills both grids for a single organization. The item ids come from that organization's
     * balance sheet template, ordered by seq, and the amounts come from the collected results in
     * the same order.
     */
    private void batchSetValue(List<Long> orgIds, long bookTypeId, long accTableId, Map<String, List<List<BigDecimal>>> balancesheet) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        
        TableValueSetter assetVs = new TableValueSetter();
    	TableValueSetter equityVs = new TableValueSetter();
        DynamicObjectCollection assetCollection = TaxReportFormHelper.getBalSheetsByEntityType(new HashSet<Long>(orgIds), accTableId, new QFilter("booktype", "=", bookTypeId).toArray(),
                Default_BalSheet_Asset_Query_Fields, "assetentryentity.seq asc");
        // When the organization has no asset template rows, fixed item ids from 100001 to 100039
        // are used instead, 39 values.
        if (!assetCollection.isEmpty()) {
        	assetVs.addField("asset");
	        for(DynamicObject row : assetCollection) {
	        	assetVs.addRow(new Object[] {row.get("asset")});
	        }
		}
        else {
            List<Long> projects_asset =new ArrayList<>();
            for (long i=100001; i<=100039; i++) {
            	projects_asset.add(i);
            }
        	for(Long id :projects_asset ) {
	        	assetVs.addField("asset",new Object[]{id});
	        }
        }
        DynamicObjectCollection equityCollection = TaxReportFormHelper.getBalSheetsByEntityType(new HashSet<Long>(orgIds), accTableId, new QFilter("booktype", "=", bookTypeId).toArray(), 
                Default_BalSheet_Equity_Query_Fields, "equityentryentity.seq asc");
        // The equity side falls back in the same way, to ids 100040 through 100078.
        if (!equityCollection.isEmpty()) {
        	equityVs.addField("equity");
	        for(DynamicObject row : equityCollection) {
	        	equityVs.addRow(new Object[] {row.get("equity")});
	        }
		}
        else {
            List<Long> projects_equity =new ArrayList<>();
            for (long i=100040; i<=100078; i++) {
            	projects_equity.add(i);
            }
        	for(Long id :projects_equity) {
	        	equityVs.addField("equity",new Object[]{id});
	        }
        }
        
        // For each result row, element 0 is written to the begin column and element 1 to the close
        // column, following the row order of the collection.
        List<List<BigDecimal>> assetResultList = balancesheet.get(assetEntryKey);
        for (List<BigDecimal> row : assetResultList) {
        	assetVs.addField("assetbegin",new Object[] {row.get(0)});
        	assetVs.addField("assetclose",new Object[] {row.get(1)});
		}
        List<List<BigDecimal>> equityResultList = balancesheet.get(equityEntryKey);
        for (List<BigDecimal> row : equityResultList) {
        	equityVs.addField("equitybegin",new Object[] {row.get(0)});
        	equityVs.addField("equityclose",new Object[] {row.get(1)});
		}
        // Both grids are created inside one beginInit and endInit pair, and then each grid is
        // refreshed separately.
        model.batchCreateNewEntryRow(this.assetEntryKey,assetVs);
        model.batchCreateNewEntryRow(this.equityEntryKey,equityVs);
        model.endInit();
        this.getView().updateView(this.assetEntryKey);
        this.getView().updateView(this.equityEntryKey);
    }
    
    /**
     * Builds the show parameters through the tax report helper, using the balance sheet tag, the
     * current selection and an empty map, and opens that form.
     */
    private void setProgressBar(Set<Long> childOrgSet,List<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId,Long periodId, int amtprecision) {
    	Map<String, List<String>> map = new HashMap<String, List<String>>();
    	String tag = "balancesheet";
		FormShowParameter parameter = TaxReportFormHelper.FinMainIndexFormShow(tag,childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId,periodId, map,amtprecision);
		getView().showForm(parameter);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // A change to a null value, such as a field being cleared, is ignored and does not reload
        // the report.
        Object newObj = args.getChangeSet()[0].getNewValue();
        if(newObj == null) {
            return;
        }
        switch(propertyName) {
        // Any change to the organizations, view, book type, account table, period type or period
        // reloads the balances, as long as the child organization set is cached.
        case "orgs":
        case orgView:
        case bookType:
        case accTable:
        case periodType:
        case period:
        	 String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
    		if (childOrgSetStr == null) {
    			return;
    		}
            Set<Long> childOrgSet =(Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            setValue(childOrgSet);
            break;
        }
    }

    /**
     * Reads the id of each row in the multi-select organization field, keeping the field's order.
     * Callers treat the first entry as the single organization.
     */
    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
        return orgs.stream()
            .map(x -> x.getLong("fbasedataid_id"))
            .collect(Collectors.toList());
    }

    /**
     * Writes the title, header and detail rows into a single-sheet workbook and stores the file
     * under the form's caption. It then records the form id, the app id and the permission item in
     * the distributed cache, keyed by the temp file id and given a 7200 expiry value.
     */
    private String export(List<String> headInfos, List<DynamicObject[]> list, List<String> fieldList, IFormView view, DynamicObject currency, String permissionItemId) {
        FormExportUtil export = new FormExportUtil();
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");
        this.initFormat(currency);
        setTable(wb, sheet, headInfos, list, fieldList);
        try {
            FormShowParameter showParameter = view.getFormShowParameter();
            String caption  = showParameter.getCaption();
            String url = export.writeFile(wb, caption);
            DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            Map<String,Object> refEntiryMap = new HashMap<>(2);
            // The temp file id is the part of the returned URL after "id=".
            String tempFileId = url.split("id=")[1];
            refEntiryMap.put("entityNum", showParameter.getFormId());
            refEntiryMap.put("appId", showParameter.getServiceAppId());
            refEntiryMap.put("permissionItemId", permissionItemId);
            distributeCache.put("ReportTempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntiryMap), 7200);
            return url;
        } catch (IOException e) {
            // IOException from writing the file is rethrown as the unchecked BOSException.
            throw new BOSException(e);
        }
    }
    
    /**
     * Reads the currency's amount precision and symbol and applies them to the current user's
     * currency format. Without a currency, the precision defaults to 2 and the symbol is empty.
     */
    private void initFormat(DynamicObject currency) {
        int amt = 2;
        String sign = "";
        if(currency != null) {
            amt = currency.getInt("amtprecision");
            sign = currency.getString("sign");
        }
        FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amt);
    }
    
    public void setTable(HSSFWorkbook wb,HSSFSheet sheet,List<String> headInfos,List<DynamicObject[]> list,List<String> fieldList) {
        List<Map<String, String>> typeList = new ArrayList<>();
        HSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        int rowIndex = 0;
        // Title rows span all seven export columns, and the returned index is where the header row
        // begins. An empty row list yields a title-only sheet.
        rowIndex = FormExportUtil.createTitleCell(sheet, headInfos, fieldList.size(), style, rowIndex);
        if(CollectionUtils.isNotEmpty(list)) {
            rowIndex = createHeadCell(sheet, list, fieldList,typeList, style, rowIndex);
            createDetailRowCell(sheet, list, typeList, style, rowIndex);
        }
    }

    /**
     * Fills typeList with one entry per field, taken from the first pair. Each field is described
     * from the larger side's properties when that side has it, and otherwise from the smaller
     * side's.
     */
    private int createHeadCell(HSSFSheet sheet, List<DynamicObject[]> list, List<String> fieldList, List<Map<String, String>> typeList, HSSFCellStyle style, int rowIndex) {
        HSSFRow row = sheet.createRow(rowIndex);
        DynamicObject[] dynamicObjects = list.get(0);
        DynamicObject maxDyn = dynamicObjects[0];
        DynamicObject minDyn = dynamicObjects[1];
        DataEntityPropertyCollection maxDynProperties = maxDyn.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection minDynProperties = minDyn.getDynamicObjectType().getProperties();
        for(int i = 0; i < fieldList.size(); i++) {
            String number = fieldList.get(i);
            DynamicProperty property = (DynamicProperty) maxDynProperties.get(number);
            if (property == null) {
                FormExportUtil.createSingleCell(typeList, style, row, minDynProperties, i, number);
            }
            else {
                FormExportUtil.createSingleCell(typeList, style, row, maxDynProperties, i, number);
            }
        }
        rowIndex++;
        return rowIndex;
    }

    /**
     * Writes one row for each pair below the header, with each column's value chosen by its
     * recorded property type. Missing values become blank text, or zero for amounts.
     */
    private void createDetailRowCell(HSSFSheet sheet, List<DynamicObject[]> list, List<Map<String, String>> typeList, HSSFCellStyle style, int rowIndex) {
        for (int h = 0; h < list.size(); h++) {
            HSSFRow createRow = sheet.createRow(h + rowIndex);
            DynamicObject[] dynamicObjects = list.get(h);
            DynamicObject maxDyn = dynamicObjects[0];
            DynamicObject minDyn = dynamicObjects[1];
            for (int i = 0; i < typeList.size(); i++) {
                String number = typeList.get(i).get("number");
                String type = typeList.get(i).get("type");
                String value = "";
                // Entries named assetseq or equityseq are read through the row's seq property.
                if(number.equals("assetseq") || number.equals("equityseq")) {
                    number = "seq";
                }
                HSSFCell cell = createRow.createCell(i);
                if(type.equals("FieldProp")) {
                    // The value is taken from the larger side when that side has the property, and
                    // otherwise from the smaller side if it exists.
                    value = maxDyn.containsProperty(number) ? maxDyn.getString(number) : minDyn != null ? minDyn.getString(number) : "";
                }
                else if(type.equals("BasedataProp")) {
                    DynamicObject dynamicObject = maxDyn.containsProperty(number) ? maxDyn.getDynamicObject(number) : minDyn != null ? minDyn.getDynamicObject(number) : null;
                    value = dynamicObject == null ? "" : dynamicObject.getString("name");
                }
                else if(type.equals("AmountProp")) {
                    // Amounts are written as numeric doubles rather than text, so the generic text
                    // write below is skipped.
                    cell.setCellValue((maxDyn.containsProperty(number) ? maxDyn.getBigDecimal(number) : minDyn != null ? minDyn.getBigDecimal(number): BigDecimal.ZERO).doubleValue());
                    cell.setCellStyle(style);
                    continue;
                }
                cell.setCellValue(value);
                cell.setCellStyle(style);
            }
        }
    }

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Boolean.parseBoolean reads a missing key as false, so the task counts as unfinished
		// until its finally block writes the flag.
		boolean isFinish = Boolean.parseBoolean((String) this.getPageCache().get(IS_FINISH));
		boolean isSuccess = Boolean.parseBoolean((String) this.getPageCache().get(IS_SUCCESS));
		ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
		if (isFinish) {
			  // On finish the bar is stopped, the counter is reset and the loading mask is
			  // removed, whatever the outcome. A failed query leaves the grids empty.
			  bar.stop();
		      processTime =1;
		      getView().hideLoading();
			if(isSuccess) {
				String queryData = (String)this.getPageCache().get(QUERY_DATA);
				// Removes the three keys, so a later poll cannot apply the same result twice.
				this.getPageCache().remove(IS_FINISH);
				this.getPageCache().remove(IS_SUCCESS);
				this.getPageCache().remove(QUERY_DATA);
				List<Long> orgIds = this.getOrgValue();
				IDataModel model = this.getModel();
				String childOrgSetStr = (String) this.getPageCache().get("childOrgSet");
				Set<Long> childOrgSet =(Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
				long orgViewId = (Long)model.getValue("orgview_id");
				long bookTypeId = (Long)model.getValue("booktype_id");
				long accTableId = (Long)model.getValue("accounttable_id");
				long periodTypeId = (Long)model.getValue("periodtype_id");
				long periodId = (Long)model.getValue("period_id");
				int amtprecision = 2;
				DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency");
		        if (basecurrency != null) {
		            amtprecision = basecurrency.getInt("amtprecision");
		        }
				Map<String, List<List<BigDecimal>>> balancesheet = SerializationUtils.fromJsonString(queryData,Map.class);
				// A single organization fills the grids from its own templates. Several
				// organizations use the common parent's template, but only when a child
				// organization set string is present.
				if(orgIds.size() == 1) {
	                this.batchSetValue(orgIds, bookTypeId, accTableId, balancesheet);
				}
	            else {
	            	if(StringUtils.isNotEmpty(childOrgSetStr)) {
	            		boolean result= this.multOrgBatchSetValue(childOrgSet,orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision,balancesheet);
	                	// A missing parent template stops here, before the follow-up form is
	                	// shown.
	                	if(!result) {
	                		return;
	                	}
	            	}
	            }
	            setProgressBar(childOrgSet,orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
			}
		}
		else {
			// While the task is still running, each poll raises the percentage in the loading
			// message.
			showLoading();
		}
	}
	
	 /**
	  * Shows three percent per tick, capped at 99. Tick 10 shows 30, and tick 34 would give 102
	  * and so shows 99.
	  */
	 private void showLoading() {
	        int percent = processTime * 3 > 99 ? 99 : processTime * 3 ;
		    getView().showLoading(new LocaleString(String.format(ResManager.loadKDString("数据正在查询，进度：%1$s%%", "BalancesheetPlugin_13", "fi-gl-formplugin", new Object[0]),percent)));
		    processTime++;
	 }

	/**
	 * Runs before a multi-organization query. It needs an entity organization among the selection
	 * and a balance sheet template on the selected organizations' common parent for the given
	 * account table and book type.
	 */
	private boolean checkParent(List<Long> orgIds, long accTableId, long bookTypeId) {
		  Set<Long> mulSelectedEntityOrg = getEntityOrg(orgIds);
          if(mulSelectedEntityOrg.isEmpty()) {
              getView().showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织", "BalancesheetPlugin_6", "fi-gl-formplugin", new Object[0]));
              return false;
          }
          long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
          DynamicObjectCollection parentAssetBalSheet = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(parentOrg), accTableId, new QFilter("booktype", "=", bookTypeId).toArray(), 
              "", null);
          if(parentAssetBalSheet == null || parentAssetBalSheet.isEmpty()) {
              DynamicObject pOrg  = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
              getView().showTipNotification(String.format(ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "BalancesheetPlugin_7", "fi-gl-formplugin", new Object[0]),
                      pOrg != null ? pOrg.getString("name") : ""));
              return false;
          }
          return true;
	}
    
}
