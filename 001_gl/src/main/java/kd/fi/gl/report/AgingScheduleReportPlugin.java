/*
 * Drives an aging analysis report form. It keeps a grid ("agingentity") of overdue and undue day
 * thresholds, with a read-only range label on each row. Day edits go through propertyChanged to
 * updateAgingDay, which checks the value against neighbouring rows and rewrites labels;
 * afterDeleteRow relabels the grid after a row is removed. beforeQuery turns the labels into
 * integer bound lists for the query. A hyperlink click builds a narrowed query (getRptParam) plus
 * a range map (addCustomParams) and opens the detail report. The isPropertyChanged flag and the
 * page cache entry "_childOrgSet" are state shared across several handlers.
 */
package kd.fi.gl.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 账龄分析表，基于科目级别
 */
public class AgingScheduleReportPlugin extends GLRptTemplatePlugin {
	/**
	 * Filter item key for the query kind: beforeQuery writes 0 for a normal query and
	 * exportAllToExcel writes 1 for exporting every account.
	 */
	private static final String QUERY_TYPE = "QUERY_TYPE";
	private static final String AGINGENTITY = "agingentity";
	private static final String OVERDUE_AGE = "overdueage";
	private static final String OVERDUE_DAY = "overdueday";
	private static final String UNDUE_AGE = "undueage";
	private static final String UNDUE_DAY = "undueday";
	private static final String BOOKEDDATE = "bookeddate";
	private static final String EXPIREDATE = "expiredate";
	private static final String SHOWBYEXPIREDATE = "showbyexpiredate";
	private static final String SHOWBYAMOUNT = "showbyamount";
	private static final String COLKEY_BALTOTAL = "baltotal";
	private static final String COLKEY_UNDUETOTAL = "unduetotal";
	private static final String COLKEY_OVERDUETOTAL = "overduetotal";
	private static final String COLKEY_UNDUE = "undue";
	private static final String COLKEY_OVERDUE = "overdue";
	private static final String COLKEY_CUR = "currencyid";
	/**
	 * Caption of the "allcurrency" entry that getCurrencyItems appends to the currency combo.
	 */
	private static final LocaleString ALL_CURRENCY = new LocaleString(ResManager.loadKDString("所有币别","AgingScheduleReportPlugin_0","fi-gl-formplugin",	new Object[0]));
	/**
	 * Checked first in propertyChanged; rollbackValue clears it while writing an old value back,
	 * so that write is not validated and relabelled again.
	 */
	private boolean isPropertyChanged = true;
	private static final String ACCOUNT_NUM = "accountnum";
	private static final String ACCOUNT_NAME = "accountname";
	protected static final String REPORT_LIST_AP = "reportlistap";
	private static final String BTN_EXPORT_ALL = "exportAllAccountExcel";
	private static final String AGINGDETAILORG = "agingdetailorg";

	/**
	 * Label templates filled by String.format in agingentityDelRow, e.g. RANGE1 with 30 gives "1 -
	 * 30", RANGE2 with 29 gives "0 - -29", RANGE7 with 30 and 59 gives "-30 - -59".
	 */
	private static final String RANGE1 = "1 - %s";
	private static final String RANGE2 = "0 - -%s";
	private static final String RANGE3 = "0 - ";
	private static final String RANGE4 = "%s - ";
	private static final String RANGE5 = "%s - %s";
	private static final String RANGE6 = "-%s - ";
	private static final String RANGE7 = "-%s - -%s";


	private static final Log logger = LogFactory.getLog(AgingScheduleReportPlugin.class);
	
	/**
	 * Copies every aging grid row into the filter's other-entry map under the grid key, so the
	 * thresholds are saved with a filter scheme and loadOtherEntryFilter can restore them.
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
	    super.setOtherEntryFilter(filterInfo);
	    Map<String, List<Object>> otherEntryFilter = new HashMap<>();
	    DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
	    List<Object> saveEntrys = new ArrayList<>();
	    for (DynamicObject entry : agingEntity) {
	    	saveEntrys.add(entry);
	    }
	    otherEntryFilter.put(AGINGENTITY, saveEntrys);
	    filterInfo.setOtherEntryFilter(otherEntryFilter);
	}
	
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		DynamicObjectCollection agingEntity = scheme.getDynamicObjectCollection(AGINGENTITY);
		// A scheme with no aging rows leaves the current grid as it is.
		if (agingEntity.size() > 0) {
			IDataModel model = getModel();
			// The bulk writes are done in init mode, and the grid is refreshed explicitly with
			// updateView once endInit has run.
			model.beginInit();
			model.deleteEntryData(AGINGENTITY);
			model.batchCreateNewEntryRow(AGINGENTITY, agingEntity.size());
			int i= 0;
			// Rows are copied by position; the saved labels are taken as stored rather than
			// rebuilt from the day values.
			for (DynamicObject entry : agingEntity) {
				model.setValue(UNDUE_AGE, entry.get(UNDUE_AGE), i);
				model.setValue(UNDUE_DAY, entry.get(UNDUE_DAY), i);
				model.setValue(OVERDUE_AGE, entry.get(OVERDUE_AGE), i);
				model.setValue(OVERDUE_DAY, entry.get(OVERDUE_DAY), i);
				i++;
			}
			model.endInit();
			getView().updateView(AGINGENTITY);
		}
	}
	
	/**
     * 加载数据完成后，对基础数据进行特殊处理
     */
    @Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Rows of type "1" take the currency name from their currency object. Type "2" rows are
		// subtotals: they get the subtotal caption and skip the account step. Every other row gets
		// accountnum from its own accountid or, failing that, from the account selected in the
		// tree.
		super.processRowData(gridPK, rowData, queryParam);
	    // Looked up once per call and used as the fallback for every row without an accountid.
	    DynamicObject account = getSelectAccount();
	    for (DynamicObject row : rowData) {
	    	String rowType = row.getString("rowtype");	    			
	    	if (rowType.equals("1")) {
	    		DynamicObject currency = row.getDynamicObject(COLKEY_CUR);
    			row.set("currencyname", currency.getString("name"));
	    	}
	    	else if (rowType.equals("2")) {
    			row.set("currencyname", ResManager.loadKDString("小计","AgingScheduleReportPlugin_1","fi-gl-formplugin",new Object[0]));
    			continue;
    		} 
	    	Object accountId = row.get("accountid");	
	    	if (null != accountId) {
	    		 row.set(ACCOUNT_NUM, accountId);
	    	}
	    	else {
	    		if (account != null)
	    			row.set(ACCOUNT_NUM, account);
	    	}	
		}    	
	}
    
    /**
     * 创建列后，如果包含科目编码和科目名称两列，则动态设置是否隐藏
     * @param evt
     */
    @Override
	public void afterCreateColumn(CreateColumnEvent evt) {
		super.afterCreateColumn(evt);
		// Account columns are shown only when an Excel export is on the call stack and are hidden
		// in the on-screen grid.
		boolean isHideAccount = !isExportExcel(); // 导出excel时显示科目列
		List<AbstractReportColumn> columns = evt.getColumns();
		Long orgId = getParentOrg();				
		// The parent org's system parameter decides which account property the name column
		// displays.
		String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
				if (ACCOUNT_NUM.equals(key) || ACCOUNT_NAME.equals(key)) {
					col.setHide(isHideAccount);					
				}	
				if (ACCOUNT_NAME.equals(key)) {
					
					col.setDisplayProp(accountNameField);
					 
				}							
			}
		}
	}

    /**
     * Walks the current thread's stack frames and returns true as soon as a frame's method is
     * named exportExcel or the export-all key. This is the only signal afterCreateColumn uses to
     * tell an export from a normal display.
     */
    private boolean isExportExcel() {
    	boolean isExportExcel = false;
    	StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
        	String methodName = element.getMethodName();
        	if (methodName.equals("exportExcel") || methodName.equals(BTN_EXPORT_ALL)) {
        		isExportExcel = true;
        		break;
        	}
        }  
        return isExportExcel;
    }
    
    /**
     * Takes the first selected node id of the report tree as an account id and loads that account
     * from the cache. Returns null when the tree is absent, nothing is selected, or parsing or
     * loading throws (for example a non-numeric node id).
     */
    private DynamicObject getSelectAccount() {
    	DynamicObject account = null;
	    TreeView reportTree = (TreeView) this.getView().getControl("reporttreeap");			
		if (null != reportTree) {
			List<String> ids = reportTree.getTreeState().getSelectedNodeId();	
			if (!ids.isEmpty()) {
				try {
					Long accountId = Long.valueOf(ids.get(0));    				   			
    				account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
				} catch (Exception e) {}
    		}
		}
		return account;
    }
    
	/**
	 * Seeds the grid with four rows. Rows 0 to 2 get days 30, 60 and 90; row 3 gets only an
	 * open-ended "not set" label and no day. Labels use the "start - end" form with " - " as
	 * separator, which beforeQuery and convertToRange split on, so these defaults must keep that
	 * shape.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		model.beginInit();
		model.deleteEntryData(AGINGENTITY);
		model.batchCreateNewEntryRow(AGINGENTITY, 4);
		model.setValue(OVERDUE_DAY, 30, 0);
		model.setValue(OVERDUE_DAY, 60, 1);
		model.setValue(OVERDUE_DAY, 90, 2);
		model.setValue(OVERDUE_AGE, "1 - 30", 0);
		model.setValue(OVERDUE_AGE, "31 - 60", 1);
		model.setValue(OVERDUE_AGE, "61 - 90", 2);
		model.setValue(OVERDUE_AGE, String.format("%1$s%2$s", "91 - ", ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
				new Object[0])), 3);
		model.setValue(UNDUE_DAY, 30, 0);
		model.setValue(UNDUE_DAY, 60, 1);
		model.setValue(UNDUE_DAY, 90, 2);
		model.setValue(UNDUE_AGE, "0 - -29", 0);
		model.setValue(UNDUE_AGE, "-30 - -59", 1);
		model.setValue(UNDUE_AGE, "-60 - -89", 2);
		model.setValue(UNDUE_AGE, String.format("%1$s%2$s", "-90 - ", ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
				new Object[0])), 3);
		// Label cells are locked for every seeded row before init mode ends.
		setAgingEntityEnable();
		this.getModel().endInit();	
		// Default dates are set after the grid, then the currency combo is filled.
		orgChangeEvent();
		initCurrency();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks reach itemClick, which handles the export-all button.
		this.addItemClickListeners(new String[]{"toolbarap"});
		ReportList control = (ReportList)this.getControl(REPORT_LIST_AP);
		// Clicking a hyperlink cell in the report grid opens the detail report for that row.
		control.addHyperClickListener(evt ->  showDetailRpt(evt));
		BasedataEdit account = (BasedataEdit)this.getControl("account");
		// Limits the account picker to leaf accounts with accheck "1" that are end-initialised for
		// the cached child orgs and the book type. It adds an account-reference filter for the end
		// date of the period holding the booked date; a missing booked date is first set to now
		// and written back to the model.
		account.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			filters.add(new QFilter("isleaf", "=", true));
			filters.add(new QFilter("accheck", "=", "1"));
			String str = getPageCache().get("_childOrgSet");
			Set<Long> childOrgSet = new HashSet<>();
			if (str != null) {
				childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
			}
			Long bookTypeId = (Long) getModel().getValue("booktype_id");
			filters.add(ReciprocalUtils.queryEndInitActFilter(childOrgSet, bookTypeId));
			
			Date bookedDate = (Date) this.getModel().getValue(BOOKEDDATE);
			Long periodType = (Long) this.getModel().getValue("periodtype_id");
			if (Objects.isNull(bookedDate)) {
				bookedDate = new Date();
				this.getModel().setValue(BOOKEDDATE, bookedDate);
			}
			DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType);
			// When no period contains the booked date, or no reference filter is returned, only
			// the earlier filters apply.
			if (period != null) {
				QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
				if (acctRefFilter != null)
					filters.add(acctRefFilter);
			}
			
		});
		
		BasedataEdit assgrp = (BasedataEdit)this.getControl("fieldname");
		// Limits the assist item picker to items enabled on the selected accounts. With no account
		// selected, it uses every item enabled on any account of the chosen account table, visible
		// to the parent org.
		assgrp.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");
			List<Object> assgrpIds = new ArrayList<>();
			if (accts != null && accts.size() > 0) { // 获取所选的科目
				for (DynamicObject dyo : accts) {
					DynamicObject acct = dyo.getDynamicObject("fbasedataid");
					DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject item : entry) {
						boolean isAccheck = item.getBoolean("enaccheck");
						if (isAccheck) {
							 DynamicObject asstactitem = item.getDynamicObject("asstactitem");
							 assgrpIds.add(asstactitem.getPkValue());
						}
					}
				}
			} 
			else { // 获取科目表中所有科目的核算项				
				Long parentOrgId = getParentOrg();
				Long actTableId = (Long) this.getModel().getValue("accounttable_id");
				// Cache key is org id and table id joined by a dash, e.g. org 100 and table 200
				// give "100-200", so each pair is queried once per page.
				String strAssgrpIds = this.getPageCache().get(parentOrgId + "-" + actTableId); // 先去缓存里查找
				if (StringUtils.isEmpty(strAssgrpIds)) {
					List<QFilter> filters = new ArrayList<>();
					filters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
					filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", parentOrgId));
					filters.add(new QFilter("accounttable", "=", actTableId));
					
					try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "checkitementry.asstactitem assist",
							filters.toArray(new QFilter[0]),null)) {
						while (dSet.hasNext()) {
							assgrpIds.add(dSet.next().getLong("assist"));
						}
					}
					// The serialized id list is stored so the next picker opening reads it back
					// instead of querying again.
					this.getPageCache().put(parentOrgId + "-" + actTableId, GLUtil.toSerializedString(assgrpIds));
				}
				else {
					assgrpIds = (List<Object>)GLUtil.fromSerializedString(strAssgrpIds);
				}
			}
			if (assgrpIds != null) {
				// The computed ids are added to the picker list's own filters.
				QFilter qf = new QFilter("id", "in", assgrpIds);
				param.getListFilterParameter().getQFilters().add(qf);
			}				
		});	
	}	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Ignores the change while rollbackValue is writing an old value back.
		if (!isPropertyChanged) {
			return;
		}
		// Only the first change of the set is read; its old value is what a rollback restores.
		ChangeData data = e.getChangeSet()[0];
		Object oldVal = data.getOldValue();
		Object newVal = data.getNewValue();
		String key = e.getProperty().getName();
		switch (key) {
		// An org change resets the default dates and then recomputes the account table; a book
		// type change does the same. A booked date change recomputes only the table.
		case "orgs":
			this.orgChangeEvent();
			setAccountTable();
			break;
		case "booktype":
			this.setDefaultDate();
			setAccountTable();
			break;
		case BOOKEDDATE:
			setAccountTable();
			break;
		// Each day column is handled together with its own label column.
		case OVERDUE_DAY:
			this.updateAgingDay(OVERDUE_DAY, OVERDUE_AGE, oldVal, newVal);
			break;
		case UNDUE_DAY:
			this.updateAgingDay(UNDUE_DAY, UNDUE_AGE, oldVal, newVal);
			break;
		case "account":
			DynamicObjectCollection accCols = (DynamicObjectCollection)newVal;
			if (accCols.size()==0) {				
				return;				
			}
			break;

		}
	}
	
	/**
	 * Finds the period that contains the booked date (defaulting it to now) and asks for the
	 * versioned account tables of the cached child orgs, book type and that period. The first
	 * table is chosen and the picker is limited to the list. With no period or an empty list, the
	 * account table field keeps its value.
	 */
	private void setAccountTable()
	{
		String str = this.getPageCache().get("_childOrgSet");
        Set<Long> childOrgSet = new HashSet<>(6);
        if (str != null) {
            childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
        }
		long bookTypeId = (Long) this.getModel().getValue("booktype_id");
		long periodTypeId = (Long) this.getModel().getValue("periodtype_id");
		Date endDate = (Date) this.getModel().getValue(BOOKEDDATE);
		
		if (Objects.isNull(endDate)) {
			endDate = new Date();
			this.getModel().setValue(BOOKEDDATE, endDate);
		}
		DynamicObjectCollection periods = PeriodUtil.getPeriodByDate(endDate, "id", periodTypeId, false);
		if (Objects.isNull(periods) || periods.size() == 0) {
			return;
		}
		long periodId = periods.get(0).getLong("id");
		List<Long> acctTableIds = ReportFormUtil.getVerAcctTable(new ArrayList<>(childOrgSet), bookTypeId, periodId);
		if (!acctTableIds.isEmpty()) {
			this.getModel().setValue("accounttable", acctTableIds.get(0));
			BasedataEdit acctTblEdit = (BasedataEdit)this.getControl("accounttable");
			acctTblEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", acctTableIds)));
		}
	}
	
	/**
	 * Parses every grid row into the upper bound of its range, as a positive number. For example,
	 * the default grid gives OVERDUERANGE [30, 60, 90] and UNDUERANGE [29, 59, 89]. The fourth row
	 * has day 0 and a non-numeric end, so it adds nothing.
	 */
	@Override
    public void beforeQuery(ReportQueryParam queryParam) {
    	super.beforeQuery(queryParam);
    	FilterInfo filterInfo = queryParam.getFilter();
		DynamicObjectCollection agingEntity = this.getModel().getEntryEntity("agingentity");
		List<Integer> overDueRange = new ArrayList<>();
		List<Integer> unDueRange = new ArrayList<>();
		for (DynamicObject row : agingEntity) {
			String undueAge = row.getString(UNDUE_AGE);
			int undueDay = row.getInt(UNDUE_DAY);
			fillRangeToList(undueAge, undueDay, unDueRange);
			String overdueAge = row.getString(OVERDUE_AGE);
			int overdueDay = row.getInt(OVERDUE_DAY);
			fillRangeToList(overdueAge, overdueDay, overDueRange);
		}
		filterInfo.addFilterItem("OVERDUERANGE", overDueRange);
		filterInfo.addFilterItem("UNDUERANGE", unDueRange);
		// Every normal query carries type 0, even after an export marked the parameter with 1.
		setQueryType(queryParam, 0);
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        this.agingentityDelRow(e);
    }

    /**
     * Relabels the grid after a deletion. idx is the first deleted index, which now points at the
     * row that moved up into that place. Deleting the last row matches none of the branches, so
     * the new last row keeps its bounded label.
     */
    private void agingentityDelRow(AfterDeleteRowEventArgs e) {
    	if (!AGINGENTITY.equals(e.getEntryProp().getName())) {
            return;
        }
    	IDataModel model = this.getModel();
    	int idx = e.getRowIndexs()[0];
    	DynamicObjectCollection entity = this.getModel().getEntryEntity("agingentity");
    	// 删除第一行
    	if ((idx == 0) && (entity.size() >= 2)) {
    		Integer overdueAge = (Integer) model.getValue(OVERDUE_DAY, 0);
    		Integer undueAge = (Integer) model.getValue(UNDUE_DAY, 0);
    		if (overdueAge != null && overdueAge != 0) { //过期账龄最小值为1
    			model.setValue(OVERDUE_AGE, String.format(RANGE1, overdueAge), idx);
    		}
    		if (undueAge != null && undueAge != 0) { //未过期账龄终止天数为设置天数减1
    			model.setValue(UNDUE_AGE, String.format(RANGE2, undueAge-1), idx);
    		}	
    	}//删除后只剩下一行
    	else if ((idx == 0) && (entity.size() == 1)) {
    		model.setValue(OVERDUE_AGE, String.format("%1$s%2$s", RANGE3, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
					new Object[0])), idx);
    		model.setValue(OVERDUE_DAY, 0, idx);
    		model.setValue(UNDUE_AGE, String.format("%1$s%2$s", RANGE3, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
					new Object[0])), idx);
    		model.setValue(UNDUE_DAY, 0, idx);
    	} //删除后当前行为最后一行
    	else if ((idx > 0) && (idx == (entity.size() - 1))) {
    		Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
    		Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);
    		model.setValue(OVERDUE_AGE, String.format(RANGE5, overdueAgeStart + 1, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
					new Object[0])), idx);
    		model.setValue(UNDUE_AGE, String.format("-%1$s - %2$s", undueAgeStart, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",
					new Object[0])), idx);
    	}//删除中间行
    	else if ((idx > 0) && (idx < entity.size())) {
    		Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
    		Integer overdueAgeEnd = (Integer) model.getValue(OVERDUE_DAY, idx);
    		if (overdueAgeStart != null && overdueAgeStart != 0 && overdueAgeEnd != null && overdueAgeEnd != 0) {
    			model.setValue(OVERDUE_AGE, String.format(RANGE5, overdueAgeStart+1, overdueAgeEnd), idx);
    		}
    		Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);
    		Integer undueAgeEnd = (Integer) model.getValue(UNDUE_DAY, idx);
    		if (undueAgeStart != null && undueAgeStart != 0 && undueAgeEnd != null && undueAgeEnd != 0) {
    			model.setValue(UNDUE_AGE, String.format(RANGE7, undueAgeStart, undueAgeEnd-1), idx);
    		}
    	}
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// "newentry" locks the label cells again, including the added row; the export-all
		// operation key runs the same export as the toolbar button.
		switch (e.getOperateKey()) {
		case "newentry" :
			this.setAgingEntityEnable();
			break;
		case BTN_EXPORT_ALL :
			exportAllToExcel();
			break;
		default :
			break;
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_EXPORT_ALL :
			exportAllToExcel();
			break;
		default :
			break;
		}
	}

    /**
     * Opens the aging detail report in a new main tab. Nothing opens when getRptParam returns
     * null, which happens when there is no current row data or no report tree.
     */
    private void showDetailRpt(HyperLinkClickEvent evt) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("gl_rpt_agingdetail");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = getRptParam();
        if (queryParam == null) {
            return;
        }
		parameter.setQueryParam(queryParam);
	    // addCustomParams reads the filter set just above, so setQueryParam must run first.
	    addCustomParams(parameter, evt);
		this.getView().showForm(parameter);
	}
	
	/**
	 * Builds a fresh filter for the detail report. It copies the header filter values, then
	 * narrows by org, by the accounts under the focused tree node, by currency, and by the flex
	 * values of the clicked row.
	 */
	private ReportQueryParam getRptParam() {
		int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
		ReportList control = (ReportList)this.getControl(REPORT_LIST_AP);
		DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
		if (rowData == null) {
			return null;
		}	
		ReportTree reportTree = (ReportTree)this.getControl("reporttreeap");
		
		if (reportTree == null)
			return null;
		
		ReportQueryParam param = this.getQueryParam();		
	    FilterInfo info = param.getFilter();
	    FilterInfo filter = new FilterInfo();
	    filter.addFilterItem("booktype", info.getLong("booktype"));
	    filter.addFilterItem("orgview", info.getLong("orgview"));
	    filter.addFilterItem("startperiod", info.getLong("startperiod"));
	    filter.addFilterItem("endperiod", info.getLong("endperiod"));
	    filter.addFilterItem("periodtype", info.getLong("periodtype"));
	    filter.addFilterItem(BOOKEDDATE, info.getDate(BOOKEDDATE));
	    filter.addFilterItem(EXPIREDATE, info.getDate(EXPIREDATE));
	    filter.addFilterItem("accounttable", info.getLong("accounttable"));
	    filter.addFilterItem("accountlevel", info.getString("accountlevel"));
	    filter.addFilterItem(SHOWBYEXPIREDATE, info.getBoolean(SHOWBYEXPIREDATE));
	    filter.addFilterItem(SHOWBYAMOUNT, info.getBoolean(SHOWBYAMOUNT));
	    Boolean isShowOrg = info.getBoolean("showorg"); // 账龄分析表是否显示核算组织。
	    filter.addFilterItem("showorg", isShowOrg);
	    Long parentOrg = getParentOrg();		
	    // Reads 0 when the clicked row has no org, and the detail org is then not set.
	    long rowOrgId = rowData.getLong("orgname.id");
	    // 勾选显示核算组织且核算组织存在时，设置账龄明细表过滤条件中的核算组织
	    if (isShowOrg && rowOrgId != 0) {
	    	filter.addFilterItem(AGINGDETAILORG, rowData.getLong("orgname.id")); // 核算组织
	    }
	    filter.addFilterItem("org", parentOrg);
	    filter.addFilterItem("orgs", info.getDynamicObjectCollection("orgs"));	    
	    Long curNodeId = Long.parseLong(reportTree.getTreeState().getFocusNodeId());//树形控件当前选中节点	    
	    
	    // 查询所有科目下级，设置账龄明细表过滤条件为科目
	    Set<Long> masterIdAll=ReciprocalUtils.getAllLeafAccount(Sets.newHashSet(curNodeId));
	    masterIdAll.add(curNodeId);
	    
	    DynamicObjectCollection acctCol = (DynamicObjectCollection)info.getFilterItem("account").getValue();	    
	    if (Objects.nonNull(acctCol)) {
	    	Set<Long> acctMasterIdSet = acctCol.stream().map(v -> v.getLong("masterid")).collect(Collectors.toSet());
	    	masterIdAll.retainAll(acctMasterIdSet);
	    }
	   	// The kept master ids are mapped to the parent org's account ids valid at the booked date;
	   	// when the lookup returns null, the master ids are passed on unchanged.
	   	DynamicObject[] acctArray = GLUtil.getAccIdsByMasterIds(parentOrg, masterIdAll, (Date) info.getDate(BOOKEDDATE));
	    if (Objects.nonNull(acctArray)) {
	    	masterIdAll = Arrays.stream(acctArray).map(v -> v.getLong("id")).collect(Collectors.toSet());
	    }
	    filter.addFilterItem("account", masterIdAll);			

	    // 查询当前选中币别，设置账龄明细表过滤条件为币别
	    String currencyFilter = info.getString("currency");
	    Long currencyId = 0L;
	    // In base-currency mode, the mode string is passed on and the base currency of the first
	    // account book found for the child orgs and book type is read. Otherwise the clicked row's
	    // currency id is used.
	    if ("basecurrency".equals(currencyFilter)) {
	    	filter.addFilterItem("currency", currencyFilter);
	    	Set<Long> childOrgSet = new HashSet<>();
	    	String str = this.getPageCache().get("_childOrgSet");
	        if (str != null) {
	            childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
	        }
	    	List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, info.getLong("booktype"));
	    	currencyId = bookInfoList.get(0).getBaseCurrencyId();
	    }
	    else {
	    	filter.addFilterItem("currency", rowData.getLong("currencyid.id"));
	    	currencyId = rowData.getLong("currencyid.id");
	    }
	    
	    // 查询当前核算项，设置账龄明细表过滤条件为核算项
	    List<FilterItemInfo> items = param.getFilter().getFlexFilterItems();
	    Set<String> flexFieldSet = new LinkedHashSet<>(items.size());
		items.forEach(v -> flexFieldSet.add(v.getPropName()));
	    List<FilterItemInfo> flexItems = new ArrayList<>(flexFieldSet.size());	    		
		for (String flexField : flexFieldSet) {
			Set<Long> vals = new HashSet<>();
			String propertyName = flexField + ".id";
			if (!rowData.containsProperty(flexField))
				continue;
			Long val = rowData.getLong(propertyName);
			if (val == 0) {
				if (rowData.getString("rowtype").equals("2")) {
					// 小计
					DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
					for (DynamicObject row : entryentity) {
						DynamicObject fieldname = row.getDynamicObject("fieldname");
						if (fieldname == null || !flexField.equals(fieldname.get("flexfield"))) {
							continue;
						}
						DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
						for (DynamicObject valDyn : valNameColl) {
							Long id = (Long) valDyn.getLong("fbasedataid_id");
							vals.add(id);
						}
					}
				} else {
					vals.add(val);
				}
			} else {
				vals.add(val);
			}
			if (!vals.isEmpty()) {
				FilterItemInfo itemInfo = new FilterItemInfo(flexField, vals, "in");
				flexItems.add(itemInfo);
			}
		}
	    filter.setFlexFilterItems(flexItems);
	    
	    ReportQueryParam queryParam = new ReportQueryParam();
	    queryParam.setFilter(filter);
		return queryParam;
	}
	
	/**
	 * Maps the clicked column to day ranges: key true holds overdue ranges, key false holds undue
	 * ranges. Columns ending in "total" use every grid row (baltotal both, unduetotal undue,
	 * overduetotal overdue). "overdueN" or "undueN" uses row N only; e.g. "overdue2" splits into
	 * "" and "2", and row 2's "61 - 90" gives (61, 90).
	 */
	private void addCustomParams(ReportShowParameter parameter, HyperLinkClickEvent evt) {
	    String name = evt.getFieldName(); // 字段标识
	    Map<Boolean, List<Tuple<Integer, Integer>>> rangeMap = new HashMap<>();
	    DynamicObjectCollection agingEntity = this.getModel().getEntryEntity("agingentity");
	    // The "total" test runs first, so "overduetotal" and "unduetotal" never reach the index
	    // branches, where "total" would not parse as a number.
	    if (name.endsWith("total")) {
	       List<Tuple<Integer, Integer>> undueRange = new ArrayList<>();
		   List<Tuple<Integer, Integer>> overdueRange = new ArrayList<>();
		    //全部分组
		   for (DynamicObject row : agingEntity) {
		        String undueAge = row.getString(UNDUE_AGE);
		        String overdueAge = row.getString(OVERDUE_AGE);
		        this.convertToRange(undueAge, undueRange);
			    this.convertToRange(overdueAge, overdueRange);
			}
		   switch (name) {
		        case COLKEY_BALTOTAL:
			        rangeMap.put(Boolean.TRUE, overdueRange);
			        rangeMap.put(Boolean.FALSE, undueRange);
				break;
			case COLKEY_UNDUETOTAL:
				rangeMap.put(Boolean.FALSE, undueRange);
				break;
			case COLKEY_OVERDUETOTAL:
				rangeMap.put(Boolean.TRUE, overdueRange);
				break;
		   }
		} else if (name.startsWith(COLKEY_OVERDUE)) {
			String[] arr = name.split(COLKEY_OVERDUE);
			if (arr.length == 2) {
				Integer index = Integer.valueOf(arr[1]);
				String overdueAge = (String) this.getModel().getValue(OVERDUE_AGE, index);
				List<Tuple<Integer, Integer>> range = new ArrayList<>();
				this.convertToRange(overdueAge, range);
				rangeMap.put(Boolean.TRUE, range);
			}
		} else if (name.startsWith(COLKEY_UNDUE)) {
			String[] arr = name.split(COLKEY_UNDUE);
			if (arr.length == 2) {
				Integer index = Integer.valueOf(arr[1]);
				String undueAge = (String) this.getModel().getValue(UNDUE_AGE, index);
				List<Tuple<Integer, Integer>> range = new ArrayList<>();
				this.convertToRange(undueAge, range);
				rangeMap.put(Boolean.FALSE, range);
			}
		}
		parameter.setCustomParam("agingrange", rangeMap);
		// 勾选显示核算组织时，这里设置账龄明细表中过滤条件中的核算组织
		if (parameter.getReportQueryParam().getFilter().containProp(AGINGDETAILORG)) {
			parameter.setCustomParam(AGINGDETAILORG, parameter.getReportQueryParam().getFilter().getLong(AGINGDETAILORG));
		}
	}
	
	/**
	 * Splits a label on " - " into a start and an end. "31 - 60" gives (31, 60). "91 - not set"
	 * gives (91, 0), with 0 marking an open end. "0 - -29" gives (0, -29), so undue bounds stay
	 * negative. Empty labels, and labels that do not split in two, add nothing.
	 */
	private void convertToRange(String strAge, List<Tuple<Integer, Integer>> range) {
		if (!StringUtils.isEmpty(strAge)) {
			String[] arr = strAge.split(" - ");
			if (arr.length == 2) {
				int minDay = Integer.parseInt(arr[0]);
				String maxDay = arr[1].trim();
				if (!NumberUtils.isNumber(maxDay)) {
					range.add(new Tuple<>(minDay, 0));
				} else {
					range.add(new Tuple<>(minDay, Integer.valueOf(maxDay)));
				}
			}
		}
	}
	
	/**
	 * Validates a new day value for the current grid row and rewrites the labels of that row and
	 * the next. An index outside the grid, or a negative value, shows a tip and restores the old
	 * value. A zero clears only this row's label.
	 */
	private void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal) {
		IDataModel model = this.getModel();
		int idx = model.getEntryCurrentRowIndex("agingentity");
		DynamicObjectCollection entity = this.getModel().getEntryEntity("agingentity");
		int rowCount = entity.size();
		if (idx < 0 || idx >= rowCount) {
			getView().showTipNotification(ResManager.loadKDString("输入行的范围超出单据体大小","AgingScheduleReportPlugin_6","fi-gl-formplugin",
					new Object[0]));
			rollbackValue(fieldKey, oldVal, idx);
			return;
		}//当过期账龄或未过期账龄值为负时,需要还原，账龄不考虑负数，对于正数还要与相邻行比较
		// tagField adds the minus sign to undue labels; sh shifts undue ends one day earlier than
		// the day value.
		String tagField = fieldKey.equals(OVERDUE_DAY) ? "" : "-";
		int rangeDay = Integer.parseInt(newVal.toString());
		if (rangeDay < 0) {
			this.getView().showTipNotification(ResManager.loadKDString("天数不能为负数，请重新设置","AgingScheduleReportPlugin_7","fi-gl-formplugin",
					new Object[0]));
			rollbackValue(fieldKey, oldVal, idx);
			return;
		}
		if (rangeDay == 0) {
    		model.setValue(updateFieldKey, "", idx);
			return;	
		}
		// 对于不是第一行，需要验证新值大于上一行且小于下一行
		if (idx > 0) {
			Integer preRowDay = (Integer) this.getModel().getValue(fieldKey, idx - 1);
			Integer nextRowDay = (Integer) this.getModel().getValue(fieldKey, idx + 1);
			if (preRowDay.compareTo(rangeDay) >= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("本行设置的天数应大于上一行设置的天数。","AgingScheduleReportPlugin_8","fi-gl-formplugin",
						new Object[0]));
				rollbackValue(fieldKey, oldVal, idx);
				return;
			}
			if (nextRowDay != null && nextRowDay != 0 && nextRowDay.compareTo(rangeDay) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("本行设置的天数应小于下一行设置的天数。","AgingScheduleReportPlugin_8","fi-gl-formplugin",
						new Object[0]));
				rollbackValue(fieldKey, oldVal, idx);
				return;
			}
		}
		
		int curDays = fieldKey.equals(OVERDUE_DAY) ? 0 : -1, i = 0, sh = tagField.isEmpty() ? 0 : 1; // an undue label ends the day before its day value
		// Walks the rows up to idx, keeping the previous row's day in curDays. Its start value
		// marks the first row; for overdue that gives the else branch, e.g. day 30 gives "1 - 30".
		while (i < rowCount) {
			if (i != idx) {
				DynamicObject row = (DynamicObject)entity.get(i);
				curDays = row.getInt(fieldKey);
				i = i + 1;
				continue;
			}
			// Only the first undue row reaches this branch; for example day 30 gives "0 - -29".
			if (curDays + 1 == 0)
			{
				model.setValue(updateFieldKey, String.format(RANGE3 + tagField + "%s", rangeDay - sh), idx);
			}
			else {
				// Example: previous overdue day 30 and new value 60 give "31 - 60"; for undue the
				// same numbers give "-30 - -59".
				model.setValue(updateFieldKey, String.format(tagField + "%s - " + tagField + "%s", curDays + 1 - sh, rangeDay - sh), idx);
			}
			//处理下一行	
			i = i + 1;
			// When the edited row was last, a new open-ended row is appended, e.g. overdue 90
			// gives "91 - not set" and undue 90 gives "-90 - not set". Otherwise the next row gets
			// a bounded label from its own day, or an open one when it is the last row.
			int nextIdx = i;
			if (nextIdx >= rowCount) {
				//新增最后一行
				nextIdx = model.createNewEntryRow(AGINGENTITY);
				model.setValue(updateFieldKey, String.format("%1$s%2$s - %3$s", tagField, rangeDay + 1 - sh, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",				
						new Object[0])), nextIdx);
				this.setAgingEntityEnable();
			}
			else {
				DynamicObject nextRow = (DynamicObject)entity.get(nextIdx);
				int nextDays = nextRow.getInt(fieldKey);
				if (nextIdx <= rowCount - 2) {
					model.setValue(updateFieldKey, String.format(tagField + "%s - " + tagField + "%s", rangeDay + 1 - sh, nextDays - sh), nextIdx);
				} else {// 处理设置最后一行时
					model.setValue(updateFieldKey, String.format("%1$s%2$s - %3$s", tagField, rangeDay + 1 - sh, ResManager.loadKDString("不设置","AgingScheduleReportPlugin_2","fi-gl-formplugin",				
							new Object[0])), nextIdx);
				}
			}
			// Only the edited row and the one after it are relabelled; later rows keep their
			// labels.
			break;
		}
	}
	
	/**
	 * Writes the old value back with the flag cleared; a null old value is restored as 0.
	 */
	private void  rollbackValue(String fieldKey, Object oldVal, int idx) {
		//将数值还原，避免再次触发值更新处理
    	isPropertyChanged = false;
    	if (oldVal == null) {
    		oldVal = 0;
    	}
    	getModel().setValue(fieldKey, oldVal, idx);
    	isPropertyChanged = true;
	}
	
	/**
	 * Labels are always derived from the day values, so the label cells of every row are made
	 * read-only.
	 */
	private void setAgingEntityEnable() {
		int rowCount = this.getModel().getEntryRowCount("agingentity");
		for (int i = 0; i < rowCount; i++) {
			getView().setEnable(Boolean.FALSE, i, new String[]{OVERDUE_AGE, UNDUE_AGE});
		}
	}
	
	/**
	 * 加载过滤方案后
	 * @param scheme
	 */
	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// After a scheme loads, its booked date is written back explicitly over whatever the base
		// class set.
		super.afterSetModelValue(scheme);
		getModel().setValue(BOOKEDDATE, scheme.get(BOOKEDDATE));
	}
	
	/**
	 * Sets the expiry date to now. With a start period, the booked date becomes that period's end
	 * date when it is earlier than now, otherwise now; e.g. an end date one month ago is used as
	 * is. Without a start period, the booked date is left unchanged.
	 */
	private void setDefaultDate() {
		IDataModel model = this.getModel();
		DynamicObject period = (DynamicObject)model.getValue("startperiod");
		Date dtNow = TimeServiceHelper.now();
		model.setValue(EXPIREDATE, dtNow);
		if (period != null) {
			Date enddate = (Date) period.get("enddate");
			if (enddate.before(dtNow)) {
				model.setValue(BOOKEDDATE, enddate);	
			}
			else {
				model.setValue(BOOKEDDATE, dtNow);
			}				
		}
	}
	
	private void orgChangeEvent() {
		this.setDefaultDate();
	}
	
    /**
     * Only in multi-org mode with at least two selected orgs is the parent org's name put in front
     * of the displayed filter text.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode)
			return;
        FilterInfo filterInfo = evt.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        if (orgs == null || orgs.size() < 2) { 
        	return;
        }
		Long parentOrg = getParentOrg();
		String name = "";
		if (parentOrg != null && parentOrg != 0) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
			name = org.getString("name");
		}
        // The format gets the separator, the org name (empty when there is no parent org) and the
        // existing filter text, in that order.
        evt.setFormatedFilterString(String.format(ResManager.loadKDString("核算组织%1$s%2$s; %3$s","SubLedgerFormRpt_100","fi-gl-formplugin",
				  new Object[0]), "：", name, evt.getFormatedFilterString()));   
    }
	
	@Override
	protected BasedataEdit getOrgEdit() {
	    return (BasedataEdit)this.getControl("orgs");
	}
	
	@Override
	protected List<Long> getOrgValue()
	{
		// Reads org ids from the multi-select rows' "fbasedataid_id".
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId)
	{
		// A null or 0 org clears the selection; otherwise the single id is set.
		if (orgId != null && orgId != 0)
			this.getModel().setValue("orgs", new Long[] {orgId});
		else
			this.getModel().setValue("orgs", null);			
	}
	
	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo)
	{
		// Collects "id" from each org in the filter item; returns an empty list when the item or
		// its value is missing.
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null)
		{
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null)
			{
				for (DynamicObject dyn : value)
				{
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}
	
	private void initCurrency() {
		// Fills the currency combo once, when new data is created.
		ComboEdit currency = (ComboEdit) this.getControl("currency");
		currency.setComboItems(getCurrencyItems());
	}
	
	@Override
	protected List<ComboItem> getCurrencyItems() {
		// Lists every currency row by id and name, then appends the two fixed entries
		// "basecurrency" and "allcurrency" at the end; getRptParam tests for the "basecurrency"
		// value.
		List<ComboItem> currColl = new ArrayList<>();
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
		for (DynamicObject obj : coll) {
			ComboItem item = new ComboItem();
			item.setValue(obj.getString("id"));
			item.setCaption(new LocaleString(obj.getString("name")));
			currColl.add(item);
		}
		ComboItem baseCur = new ComboItem();
		baseCur.setValue("basecurrency");
		baseCur.setCaption(getBaseCurrency());
		currColl.add(baseCur);
		ComboItem allCur = new ComboItem();
		allCur.setValue("allcurrency");
		allCur.setCaption(ALL_CURRENCY);
		currColl.add(allCur);
		return currColl;
	}
	
	/**
	 * Caption of the base currency entry.
	 */
	public static LocaleString getBaseCurrency() {
		return new LocaleString(ResManager.loadKDString("综合本位币","AgingScheduleReportPlugin_9","fi-gl-formplugin",
				new Object[0]));
	}
	
	/**
	 * Adds the absolute value of a label's end bound. Rows with day 0 or an empty label are
	 * skipped, and a non-numeric end such as "not set" is dropped through the caught exception.
	 * For example, "-30 - -59" adds 59.
	 */
	private void fillRangeToList(String ageVal, Integer dayVal, List<Integer> range) {
		if (dayVal == 0 || StringUtils.isEmpty(ageVal)) {
			return;
		}
		String[] arr = ageVal.split(" - ");
		if (arr.length == 2) {
			String maxDay = arr[1];
			try {
				int day = Integer.parseInt(maxDay);
				range.add(Math.abs(day));
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Marks the query as export-all and takes the tree's root nodes (parent id "0") as the
	 * accounts to export. It loads those accounts, adjusts the grid columns, and opens the export
	 * form modally with the query parameter and accounts serialized to Base64. No roots, or a
	 * failed load, leaves the array empty and only a tip is shown.
	 */
	private void exportAllToExcel() {
		ReportQueryParam queryParam = getQueryParam();
		setQueryType(queryParam, 1);
		ReportList list = (ReportList)this.getControl(REPORT_LIST_AP);
		ReportTree reportTree = (ReportTree)this.getView().getControl("reporttreeap");
		DynamicObject[] accounts = new DynamicObject[0];
		if (reportTree != null) {
			TreeModel treeModel = reportTree.getReportModel().getTreeModel();
			List<TreeNode> nodes = treeModel.getNodes();
			if (!CollectionUtils.isEmpty(nodes)) {
				List<Long> ids = new ArrayList<>();
				for (TreeNode node : nodes) {
					if (Objects.equals("0", node.getParentid())) {
						ids.add(Long.parseLong(node.getId()));
					}
				}
				try {
					accounts = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
				} catch (Exception e) {
				}
			}
		}
		if (accounts.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("科目数据为空，不能引出所有。","AgingScheduleReportPlugin_11","fi-gl-formplugin",
					new Object[0]));
			return;
		}
		// The exported columns come from the grid's own model, so these visibility changes also
		// affect the displayed grid.
		List<AbstractReportColumn> columns = list.getReportModel().getColumns();
		((ReportColumn)columns.get(1)).setHide(false);
		setHiddenColumn(columns, "accountid"); // 不导出科目列
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("gl_reportexportall");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
		showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
		showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(accounts));
		this.getView().showForm(showParameter);
	}
	
	//设置查询类型，0为普通查询，1为引出所有科目
	private void setQueryType(ReportQueryParam queryParam, int type) {
		// Reuses an existing query type item, so the filter never holds two of them.
		FilterItemInfo queryType = queryParam.getFilter().getFilterItem(QUERY_TYPE);
		if (queryType == null ) {
			queryParam.getFilter().addFilterItem(QUERY_TYPE, type);
		} else {
			queryType.setValue(type);
		}
	}
	
	/**
	 * Hides every top-level ReportColumn whose field key matches any of the given keys; columns
	 * nested inside other column kinds are not searched.
	 */
	private void setHiddenColumn(List<AbstractReportColumn> columns, String... columnKeys) {
		for (String columnKey : columnKeys) {
			for (AbstractReportColumn column : columns) {
				if (column instanceof ReportColumn && columnKey.equals((((ReportColumn) column).getFieldKey()))) {
					((ReportColumn) column).setHide(Boolean.TRUE);
				}
			}
		}
	}
	
}
