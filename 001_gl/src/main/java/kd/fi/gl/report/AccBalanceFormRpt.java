/*
 * Post-processes and drives an account balance report. It shows the rows as a tree, reads and sets
 * the organisation filter, and fills in or blanks columns on each batch of rows. It also writes
 * the accounting organisation into the filter summary and opens drill-down reports from a toolbar
 * button or from hyperlink cells. Two page-cache entries link the callbacks. DISTINCNAMEMAP is
 * reset in setTreeReportList and then read and rewritten by every processRowData call. EXPORTEXCEL
 * is set in beforeItemClick and removed in afterDoOperation, and while it is present
 * processRowData also rewrites the export columns.
 */
package kd.fi.gl.report;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

public class AccBalanceFormRpt extends GLRptTemplatePlugin implements ClickListener {

	/**
	 * The ten local-currency amount columns; process sets all of them to null on a row whose
	 * currencylocalid is null.
	 */
	private static final String[] localAmountFields = {"yearbdebitlocal","yearbcreditlocal","begindebitlocal",
			"begincreditlocal","debitlocal","creditlocal","yeardebitlocal","yearcreditlocal",
			"enddebitlocal","endcreditlocal",};
	private static final Log LOG = LogFactory.getLog(AccBalanceFormRpt.class);
	public static final String NUMBER_ID = "number_id";
	public static final String NUMBER = "number";
	public static final String ACCOUNT_NUMBER = "accountnumber";
	public static final String ACCOUNT_NUMBER_ID = "accountnumber_id";
	public static final String EXPORTEXCEL = "exportexcel";
	/**
	 * Page-cache key for a JSON map that processRowData reads, passes through processData and
	 * stores again, so the map carries over from one row batch to the next.
	 */
	public static final String DISTINCNAMEMAP="distincNameMap";
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		// 为列表显示树形结构，适用于树形字段或分组字段
		// setGroupField和setTreeReportList为互斥使用
		event.setTreeReportList(true);


		// When showtreeorg is "1" the tree expands on the organisation column; for any other
		// value, including null, it expands on the account number column.
		String showOrgtype =(String) this.getModel().getValue("showtreeorg");
		if(Objects.equals(showOrgtype,"1")){
			event.setTreeExpandColId("orgname");
		}else{
			event.setTreeExpandColId("number");
		}
		// Starts the carried map empty each time the tree list is set up, so entries from an
		// earlier query are not reused.
		this.getPageCache().put(DISTINCNAMEMAP, SerializationUtils.toJsonString(Maps.newHashMap()));
	}
	@Override
	protected BasedataEdit getOrgEdit() {
		return this.getControl("orgs");
	}

	@Override
	protected List<Long> getOrgValue() {
		// Each entry of the multi-select org field keeps the organisation id in fbasedataid_id.
		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// A null or zero id clears the org field; any other id becomes a one-element selection.
		if(orgId == null || orgId.longValue() == 0) {
			this.getModel().setValue("orgs", null);
		} else {
			this.getModel().setValue("orgs", new Long[] {orgId});
		}
	}
	

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if(itemInfo != null) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> value = (List<DynamicObject>)itemInfo.getValue();
			if(value != null) {
				for(DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

		// The field used for account names depends on a system parameter of the parent
		// organisation, and the same field is used for the lookup and the export names below.
		Long defaultOrg = getParentOrg();
		String accountNameField = GLUtil.getAcctNameBySysParam(defaultOrg);
		//是否显示单价
		boolean isShowPrice = super.isShowPrice();

		// The first pass gathers the account ids for one batched name lookup. It also copies each
		// row's org id into org_id, which the drill-down handlers read later.
		Set<Long> accountIdSet = new HashSet<Long>(rowData.size());	

		for (DynamicObject obj : rowData) {
			DynamicObject acct = obj.getDynamicObject(ACCOUNT_NUMBER);
			if (acct != null) {
				accountIdSet.add(acct.getLong("id"));
			}
			//增加穿透字段
			DynamicObject orgDyn=obj.getDynamicObject("orgid");
			if(Objects.nonNull(orgDyn)){
				obj.set("org_id",orgDyn.getLong("id"));
			}
		}

		// A single query for the whole batch instead of one query per row.
		Map<Long, String> idAndNames = this.getAccountNames(accountIdSet, accountNameField);
		boolean baseCurrency = this.isBaseCurrency(queryParam.getFilter());


		// The carried map must be read, passed to processData and written back in that order;
		// processData runs process on each row.
		Map<String, String> accMap = SerializationUtils.fromJsonString(this.getPageCache().get(DISTINCNAMEMAP), Map.class);
		accMap= processData(accMap,rowData, queryParam, dataRow -> process(baseCurrency, isShowPrice, dataRow, idAndNames));
		String showOrgtype =(String)this.getModel().getValue("showtreeorg");
		//接受合并后的数据
		//并在分组展示key的value中与处理数据做封装

		this.getPageCache().put(DISTINCNAMEMAP, SerializationUtils.toJsonString(accMap));
		//处理导出名称表头问名称与科目表头名称一致，
		if (this.getPageCache().get(EXPORTEXCEL) != null) {
			for (DynamicObject row : rowData) {
				DynamicObject acct = row.getDynamicObject(ACCOUNT_NUMBER);
				if (Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
				if(Objects.equals(showOrgtype,"1")){
					row.set("orgname",row.getString("forgname"));
				}
			}
		}
		// In org-tree mode the number and name copy is done whether or not an export is running.
		if(Objects.equals(showOrgtype,"1")){
			for (DynamicObject row : rowData) {
				DynamicObject acct = row.getDynamicObject(ACCOUNT_NUMBER);
				if (Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
			}
		}
	}
	
	/**
	 * Queries bd_accountview for the given ids, with the chosen name field aliased as "name". Ids
	 * that return no row are absent from the map, and process then keeps the row's existing name.
	 */
	private Map<Long, String> getAccountNames(Set<Long> accountIdSet, String accountNameField){
		Map<Long, String> idAndNameMap = new HashMap<Long, String>();
		
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "id," + accountNameField + " name",
				new QFilter("id", "in", accountIdSet).toArray());
		for (DynamicObject obj : coll) {
			idAndNameMap.put(obj.getLong("id"), obj.getString("name"));
		}
		return idAndNameMap;
	}

	/**
	 * Rows with an account in number take the looked-up name. Rows without one have their name
	 * cleared unless it equals the localized total label, so only total rows keep a label.
	 */
	private void process(boolean baseCurrency, boolean isShowPrice, DynamicObject obj, Map<Long, String> idAndNames) {
		DynamicObject acct = obj.getDynamicObject(NUMBER);
		if (acct != null) {
			Long id = acct.getLong("id");
			String name = idAndNames.get(id);
			if (name != null) {
				obj.set("name", name);
			}
		} else {
			String name = obj.getString("name");
			if (!name.equals(ResManager.loadKDString("合计", "AccBalanceFormRpt_0", "fi-gl-formplugin", new Object[0]))) {
				obj.set("name", null);
			}
		}
		// A row with no local currency gets all ten local amount columns cleared.
		if (obj.get("currencylocalid") == null) {
			for(String field : localAmountFields) {
				obj.set(field, null);
			}
		}
		// The price columns are passed to setPrice as one comma-separated list of field names,
		// each ending in "#".
		if(isShowPrice){
			String field	="yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#";
			setPrice(baseCurrency,obj,field);
		}

	}

	/**
	 * Puts the accounting organisation in front of the filter summary; in single-org management
	 * mode the summary is left as it is. For an org named A and summary S, the result is the
	 * localized label followed by "A; S". When the parent org is null or 0 the name part is empty.
	 */
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		String formatedFilterString = evt.getFormatedFilterString();
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		// 单组织管理模式 不展示核算组织 业务单元
		if (isSingleOrgManageMode) {
			return;
		}
		Long parentOrg = getParentOrg();
		String name = "";
		if(parentOrg != null && parentOrg.longValue() != 0) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
			name = org.getString("name");
		}
		String result = String.format(ResManager.loadKDString("核算组织：%1$s; %2$s", "AccBalanceFormRpt_1", "fi-gl-formplugin" , new Object[0]),
				name, formatedFilterString);
		evt.setFormatedFilterString(result);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "navassistbal":
			ReportList control = this.getControl("reportlistap");
			// Only the first selected row is used.
			int[] selectRows = control.getEntryState().getSelectedRows();
			if(selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选中一行联查核算维度余额表。",
						"AccBalanceFormRpt_2", "fi-gl-formplugin", new Object[0]));
				break;
			}
			IReportListModel reportModel = control.getReportModel();
			DynamicObject rowData = reportModel.getRowData(selectRows[0]);		

			//科目
			DynamicObject account = rowData.getDynamicObject("accountnumber");
			// Rows without an account, such as total or grouping rows, cannot drill down.
			if (account == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选中明细行。",
						"AccBalanceFormRpt_3", "fi-gl-formplugin", new Object[0]));

				break;
			}
			
			//获取结束期间的截止日期
			DynamicObject period = (DynamicObject)this.getModel().getValue("endperiod");
			Date endDate = period.getDate("enddate");
			QFilter fstartDate = new QFilter("startdate", "<=", endDate);
			QFilter fendDate = new QFilter("enddate", ">=", endDate);
			QFilter fmasterId = new QFilter("masterid", "=", account.getLong("masterid"));
			
			//按组织获取科目的基础资料过滤条件
			Long orgID = getParentOrg();
			QFilter fids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
			//查询科目明细
			DynamicObject[] acctDyo = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.asstactitem",
					new QFilter[] { fids, fstartDate, fendDate, fmasterId });
			DynamicObjectCollection acctEntry = null;
			if (acctDyo.length == 0) {
				DynamicObject acct = BusinessDataServiceHelper.loadSingle(account.get("id"),
						EntityMetadataCache.getDataEntityType("bd_accountview"));
				acctEntry = acct.getDynamicObjectCollection("checkitementry");
			}else {
				acctEntry = acctDyo[0].getDynamicObjectCollection("checkitementry");
				
			}
			// The auxiliary balance report needs at least one check item on the account.
			if(acctEntry.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("该科目没有核算维度，不能联查。",
						"AccBalanceFormRpt_4", "fi-gl-formplugin", new Object[0]));
				break;
			}
			ReportQueryParam queryParam = getQueryParam();
			DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("orgs");
			// With no orgs in the filter, nothing happens and no message is shown.
			if(orgs.isEmpty()) {
				break;
			}
			String showOrgtype =(String) getModel().getValue("showtreeorg");
			// In org-tree mode, the row's org must have an account book that is a business unit;
			// otherwise a tip is shown and nothing opens.
			if(Objects.equals(showOrgtype,"1")){
				DynamicObject org = rowData.getDynamicObject("orgid");
				DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
				AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(((Long) org.getPkValue()).longValue(), ((Long) bookType.getPkValue()).longValue());
				if(null == accountBook || !accountBook.isIsbizunit()){
					this.getView().showTipNotification(ResManager.loadKDString("虚体组织不支持联查核算维度余额表。",
							"AccBalanceFormRpt_6", "fi-gl-formplugin", new Object[0]));
					break;
				}
			}
			// Uses the row's org_id when it is non-null and non-zero; otherwise uses every org in
			// the filter.
			List<Long> orgIds = new ArrayList<>(16);
			Long orgId = rowData.getLong("org_id");
			if(Objects.nonNull(orgId) &&!Objects.equals(orgId,Long.valueOf(0L))){
				orgIds.add(orgId);
			}
			//行上没有核算组织时取过滤条件中的组织
			else {
				orgs.stream().forEach(x ->orgIds.add((Long) x.getPkValue()));
			}
			Long curId = rowData.getLong("curfor_id");
			Long measureunit = null;
			// The measure unit is passed only when the showqty filter is on; otherwise it stays
			// null.
			if(queryParam.getFilter().getBoolean("showqty")){
				measureunit = rowData.getLong("measureunit_id");
			}
			Long assgrpId = rowData.getLong("assgrp_id");
			new NavToAssRpt.Builder(queryParam, this.getView())
				.navKey("gl_rpt_assistbalance")
				.rowData(rowData)
				.currencyId(curId)
				.measureunitId(measureunit)
				.orgIds(orgIds)
				.accountId(account.getLong("id"))
				.assgrpId(assgrpId)
				.build().apply();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the export flag before the export runs, so processRowData sees it during the export
	 * queries.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case EXPORTEXCEL:
			this.getPageCache().put(EXPORTEXCEL, "true");
			break;
			default:break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Removes the flag once the export operation finishes, so later queries skip the export
		// column mapping.
		if (args.getOperateKey().equals(EXPORTEXCEL)) {
			this.getPageCache().remove(EXPORTEXCEL);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the toolbar so that itemClick and beforeItemClick receive its button events.
		this.addItemClickListeners("toolbarap");
		ReportList rlist = this.getControl("reportlistap");
		// Handles hyperlink cells; the row is taken from the current row index of the report list.
		rlist.addHyperClickListener(event -> {
			String name = event.getFieldName();
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			IReportListModel reportModel = rlist.getReportModel();
			// 获取当前行数据
			DynamicObject rowData = reportModel.getRowData(rowIndex);
			ReportQueryParam queryParam = this.getQueryParam();
			// Any field name starting with "assgrp", for example "assgrp1", is handled as
			// "assgrp".
			if (name.startsWith("assgrp")) {
				name = "assgrp";
			}
			switch (name) {
			// The account number cell opens the subsidiary ledger with every org in the model's
			// org field and the chosen org view.
			case NUMBER:
				Long accId = rowData.getLong("accountnumber_id");
				List<Long> orgs = ((DynamicObjectCollection)this.getModel().getValue("orgs")).stream()
						.map(orgDyo -> orgDyo.getLong("fbasedataid_id")).collect(Collectors.toList());
				Long orgViewId = (Long) this.getModel().getValue("orgview_id");
				new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView())
					.orgIds(orgs)
					.accountId(accId)
					.orgView(orgViewId)
					.build().apply();
				break;
			case "assgrp":
				Long assgrpId = rowData.getLong("assgrp_id");
				accId = rowData.getLong("accountnumber_id");
				Long orgId = rowData.getLong("org_id");
				// A zero org id on the row falls back to the first filter org; with no filter orgs
				// the click does nothing.
				if(orgId == 0) {
					// 行上orgId为0时，取过滤条件中的第一个核算组织
					DynamicObjectCollection orgs2 = queryParam.getFilter().getDynamicObjectCollection("orgs");
					if(orgs2.size() == 0) {
						return;
					}
					orgId = orgs2.get(0).getLong("id");
				}
				Long curId = rowData.getLong("curfor_id");
				Long measureunit = null;
				if(queryParam.getFilter().getBoolean("showqty")){
					measureunit = rowData.getLong("measureunit_id");
				}
				new NavToAssRpt.Builder(queryParam, this.getView())
					.rowData(rowData)
					.accountId(accId)
					.currencyId(curId)
					.orgId(orgId)
					.measureunitId(measureunit)
					.assgrpId(assgrpId)
					.navKey("gl_rpt_subsidiaryledger")
					.build().apply();
				break;
			// Both organisation cells open the ledger for the row's org, account, currency and the
			// chosen org view.
			case "orgname":
			case "orgid":
				orgId = rowData.getLong("org_id");
				accId = rowData.getLong("accountnumber_id");
				curId = rowData.getLong("curfor_id");
				orgViewId = (Long) this.getModel().getValue("orgview_id");
				new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView())
					.accountId(accId)
					.orgId(orgId)
					.orgView(orgViewId)
					.currencyId(curId)
					.build().apply();
				break;
			// The currency cell uses the first filter org rather than the row's org and passes no
			// org view.
			case "currencyid":
				accId = rowData.getLong("accountnumber_id");
				DynamicObjectCollection orgs2 = queryParam.getFilter().getDynamicObjectCollection("orgs");
				if(orgs2.size() == 0) {
					return;
				}
				long orgId2 = orgs2.get(0).getLong("id");
				curId = rowData.getLong("curfor_id");
				new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView())
					.orgId(orgId2)
					.accountId(accId)
					.currencyId(curId)
					.build().apply();
				break;
			}
		});
	}
}
