/*
 * Customises a general-ledger balance report whose rows carry assist-dimension values. It narrows
 * the account and dimension pickers, rewrites report rows for display, and opens a ledger report
 * when the account, organisation or currency cell is clicked. processRowData caches every row's
 * assist values in the page cache under PC_ASSIST_VALUE, and the hyperlink handler reads them
 * back. Rows therefore have to be processed before a click can open the ledger. A toolbar item
 * opens a modal export-all form that receives the serialised query parameter.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

public class AssistBalFormRpt extends GLRptTemplatePlugin {
	private static final String YEAR_BEGIN_DEBIT = "yearbegindebit";
	private static final String YEAR_BEGIN_CREDIT = "yearbegincredit";
	private static final String BEGIN_DEBIT = "begindebit";
	private static final String BEGIN_CREIT = "begincredit";
	private static final String END_DEBIT = "enddebit";
	private static final String END_CREIT = "endcredit";
	/**
	 * Page-cache key for a JSON list that holds one list of assist values per processed row, in
	 * assistValCols order. processRowData writes it and the hyperlink listener reads it.
	 */
	public static final String PC_ASSIST_VALUE = "assvals";
	private static final int INITIALSIZE = 10;

	/**
	 * Registers the account and dimension picker filters, the report hyperlink handler and the
	 * toolbar listener; super is called first so the template's listeners stay in place.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit acc = (BasedataEdit) this.getControl("account");
		// Builds a new list that puts isassist = 1 first and then the picker's existing filters,
		// so only assist-enabled accounts are offered and no earlier filter is lost.
		acc.addBeforeF7SelectListener(evt -> {
			List<QFilter> qFilters = new ArrayList<>();
			QFilter assistFilter = new QFilter("isassist", "=", "1");
			qFilters.add(assistFilter);
			ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			qFilters.addAll(filterParam.getQFilters());
			filterParam.setQFilters(qFilters);
		});

		ReportList control = (ReportList) this.getControl("reportlistap");
		control.addHyperClickListener(evt -> {
			String name = evt.getFieldName();
			// Only these three columns react to a click; any other hyperlink field is ignored.
			if ("number".equals(name) || "orgid".equals(name) || "currencyid".equals(name)) {
				int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
				DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
				if (rowData == null) {
					return;
				}
				String number = rowData.getString("account");
				Long orgId = null;
				Long measureunit = null;
				Long currencyId = null;
				// 根据科目是否跨核算组织汇总查看明细账
				boolean isLinkMulSub = false;
				FilterInfo filterInfo = this.getQueryParam().getFilter();
				// Clicking the account number opens the multi-organisation ledger unless the
				// filter's orgtype is the entity type; organisation and currency clicks always use
				// the single ledger.
				if ("number".equals(name) && !OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
					isLinkMulSub = true;
				}
				if ("orgid".equals(name)) {
					orgId = rowData.getLong("orgid_id");
				}
				if ("currencyid".equals(name)) {
					currencyId = rowData.getDynamicObject("currencyid").getLong("id");
				}
				// The measure unit is only read when quantities are shown; otherwise it stays null
				// and is passed on as null.
				if (getQueryParam().getFilter().getBoolean("showqty")) {
					measureunit = rowData.getLong("measureunit_id");
				}
				// Rows whose account text is blank after trimming open nothing.
				if (!"".equals(number.trim())) {
					List<List<Object>> assvals = (List<List<Object>>) SerializationUtils
							.fromJsonString(getPageCache().get(AssistBalFormRpt.PC_ASSIST_VALUE), List.class);
					if (assvals.size() > 0) {// 同一页只会有一种核算项组合，可不遍历
						List<Object> assvalist = assvals.get(0);
						showSubsiDiaryRpt(rowData, rowData.getLong("acct_id"), assvalist, orgId, measureunit,
								currencyId, isLinkMulSub);
					}
				}
			}
		});
		this.addClickListeners(new String[] { "fieldname" });

		BasedataEdit fieldName = (BasedataEdit) this.getControl("fieldname");
		// Limits the dimension picker to the assist types configured on the selected accounts;
		// with no account selected, or none found, the picker keeps its own filters only.
		fieldName.addBeforeF7SelectListener(evt -> {
			List<QFilter> qFilters = new ArrayList<>();

			DynamicObjectCollection accounts = (DynamicObjectCollection) getModel().getValue("account");
			if (!accounts.isEmpty()) {
				List<Long> accountIds = accounts.stream().map(t -> t.getLong("fbasedataid_id"))
						.collect(Collectors.toList());

				Set<Long> assistIds = new HashSet<>(10);
				// One row comes back per check-item entry of each account, so the set removes
				// duplicates when several accounts share a dimension.
				DataSet dataSet = QueryServiceHelper.queryDataSet("gl assist report filter", "bd_accountview",
						"checkitementry.asstactitem assist", new QFilter[] { new QFilter("id", "in", accountIds) },
						null);
				for (Row row : dataSet) {
					assistIds.add(row.getLong("assist"));
				}

				if (assistIds.size() > 0) {
					qFilters.add(new QFilter("id", "in", assistIds));
				}
			}

			ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
			showParam.getListFilterParameter().getQFilters().addAll(qFilters);
		});

		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (Objects.equals(key, "syncexportall")) {
			syncexportall();
		}
	}

	/**
	 * Stops before opening the export form if the report has no rows or the user lacks the export
	 * permission on the parent organisation.
	 */
	private void syncexportall() {
		ReportList reportList = (ReportList) getView().getControl("reportlistap");
		if (reportList.getReportModel().getRowCount() == 0) {
			getView().showMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再引出。",
					"AssistbalFormRpt_5", "fi-gl-formplugin"));
			return;
		}
		long orgId = getParentOrg();
		String entityId = getView().getEntityId();
		if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgId, entityId)) {
			getView().showTipNotification(ResManager.loadKDString("请分配引出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
			return;
		}
		ReportQueryParam queryParam = getQueryParam();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("gl_reportexportall_subsi");// 核算余额表同步引出
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
		showParameter.getCustomParams().put("entityid", entityId);
		showParameter.getCustomParams().put("entityname", getView().getFormShowParameter().getFormConfig().getCaption().toString());
		// selectobj carries the Base64 form of "0", and the full current query parameter travels
		// alongside it.
		showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64("0"));
		showParameter.getCustomParams().put("queryparam",
				SerializationUtils.serializeToBase64(queryParam));
		getView().showForm(showParameter);
	}

	/**
	 * Prepares each page of rows in order: it resolves the assist value columns, applies the
	 * debit/credit display handling, blanks values repeated from the previous row (not when
	 * exporting), applies prices, and finally caches the assist values.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		boolean isExportExcel = isExportExcel();
		if (rowData.isEmpty()) {
			return;
		}
		// 设置核算项列
		List<String> assistValCols = new ArrayList<>();
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();

		List<Tuple2<String, String>> tupleList = getAssistCols(flexFilterItems);
		// Column names follow the flex filter order. For example, three items give assval, assval1
		// and assval2; a text-typed item is read by name, and every other type by name plus _id.
		int no = 0;
		for (Tuple2<String, String> tuple2 : tupleList) {
			String name = (no == 0) ? "assval" : "assval" + no;
			if ("txt".equals(tuple2.t1)) { // 显示为文本类型
				assistValCols.add(name);
			} else {
				assistValCols.add(name + "_id"); // 显示ID
			}
			no++;
		}

		Map<String, Object> customParam = queryParam.getCustomParam();
		String paramStr = (String) customParam.get("AssistRptTxtFilterPlugin_param");
		// A non-empty AssistRptTxtFilterPlugin_param switches on tree-up mode, which adds the tree
		// columns to the comparison and restyles the rows.
		boolean treeUp = StringUtils.isNotEmpty(paramStr);
		// 关联查询方案设置树形上翻处理
		if (treeUp) {
			assistValCols.add("treenumber");
			assistValCols.add("treename");
		}

		List<List<Object>> assvalList = new ArrayList<>();
		int size = assistValCols.size();
		// Maps each column index to the previous row's value, seeded with null.
		Map<Integer, Object> map = new HashMap<>(size);
		for (int i = 0; i < size; i++) {
			map.put(i, null);
		}

		// Holds the previous row's String.valueOf of the account, organisation and, only for the
		// allcurrency filter, currency ids, seeded with an empty string.
		Map<String, String> accMap = new HashMap<>(INITIALSIZE);
		accMap.put("acct_id", "");
		if (queryParam.getFilter().getFilterItem("currency").getString().equalsIgnoreCase("allcurrency")) {
			accMap.put("currencyid_id", "");
		}
		accMap.put("orgid_id", "");
		Long defaultOrg = getParentOrg();
		List<String> amountTypes = GLRptTemplatePlugin.getAmountTypes(rowData.getDynamicObjectType().getProperties());
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg,
				queryParam.getFilter().getLong("accounttable"));
		param.setAccountField("acct");
		param.setAmountTypes(amountTypes);
		param.addBalField(BEGIN_DEBIT, BEGIN_CREIT);
		param.addBalField(END_DEBIT, END_CREIT);
		param.addBalField(YEAR_BEGIN_DEBIT, YEAR_BEGIN_CREDIT);
		// The three paired balance columns are handed to ReportUtils.showRowDataByActDC, which
		// works on the whole collection before the loop below reads any row.
		ReportUtils.showRowDataByActDC(param, rowData);
		boolean baseCurrency = isBaseCurrency(queryParam.getFilter());
		boolean isShowPrice = super.isShowPrice();

		for (DynamicObject dyn : rowData) {
			// Values are copied before any blanking, so the cache keeps the real values even for
			// rows whose display is cleared.
			List<Object> vaList = new ArrayList<>(assistValCols.size());

			// 设置核算值
			for (String key : assistValCols) {
				vaList.add(dyn.get(key));
			}
			assvalList.add(vaList);

			// Excel export keeps every value; only on-screen rows get repeats blanked.
			if (!isExportExcel) {
				// 重复值置空
				boolean flag = true;
				// flag stays true only if every non-null assist value equals the previous row's.
				// For example, a previous row (A, B) and a current row (A, C) make it false, and
				// that row keeps its account name and number.
				for (int i = 0; i < size; i++) {
					Object ass = dyn.get(assistValCols.get(i));
					if (ass != null && !ass.equals(map.get(i))) {
						flag = false;
					}
					map.put(i, ass);
				}
				if (treeUp) {
					setStyle(dyn);
				}
				// 会计主体等相同则名称编码都设置为空串
				for (Map.Entry<String, String> key2Val : accMap.entrySet()) {
					String key = key2Val.getKey();
					String newValue = String.valueOf(dyn.get(key));
					// A value equal to the previous row's clears the display field, which is the
					// key with _id removed, e.g. acct_id becomes acct and orgid_id becomes orgid.
					// The account also loses its name and number, but only when the assist values
					// repeat too.
					if (key2Val.getValue().equals(newValue)) {
						if (key.endsWith("_id")) {
							dyn.set(key.replace("_id", ""), null);
							if (key.equals("acct_id")) {
								if (flag) {
									dyn.set("name", "");
									dyn.set("number", "");
								}
							}
						} else {
							dyn.set(key, "");
						}
					}

					// Blanking touched the field without _id, so the _id value stored here for the
					// next row is still the real one.
					accMap.put(key, newValue);
				}
			}
			if (isShowPrice) {
				String field = "begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#,yearbegindebit#,yearbegincredit#";
				setPrice(baseCurrency, dyn, field);
			}
		}

		// One write per call replaces whatever an earlier page cached.
		getPageCache().put(PC_ASSIST_VALUE, SerializationUtils.toJsonString(assvalList));
	}

	/**
	 * 树形上翻的数据需要特殊处理一下显示样式
	 *
	 * @param obj
	 */
	private void setStyle(DynamicObject obj) {

		// 合计行不处理
		String accountname = obj.getString("name");

		// The total row, identified by its localised name, keeps its tree number unchanged.
		if (ResManager.loadKDString("合计", "AssistBalFormRpt_0", "fi-gl-formplugin").equals(accountname)) {
			return;
		}
		// 左移长度等于每一级减1， 第1级即跟节点，前面不需要有空格
		int level = obj.getInt("treelevel");
		StringBuilder sb = new StringBuilder();
		// Level 1 gets no tab, and each deeper level adds one.
		for (int i = 1; i < level; i++) {
			sb.append("\t");
		}

		// 叶子节点加减符号
		// 非叶子节点前面+号，叶子节点前面-号
		int leaf = obj.getInt("treeleaf");
		if (leaf == 1) {
			sb.append("-\t");
		} else {
			sb.append("+\t");
		}

		// For example, a non-leaf at level 3 with number 1001 becomes tab, tab, "+", tab, 1001.
		sb.append(obj.getString("treenumber"));
		obj.set("treenumber", sb.toString());
	}

	/**
	 * Returns one (type, flexfield) pair per flex filter item in the same order. Value type "3"
	 * maps to txt and everything else to base; a flexfield with no matching assist type gets a
	 * null type, which processRowData treats like base.
	 */
	private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {
		List<String> flexList = flexFilterItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
		QFilter qFilter = new QFilter("flexfield", "in", flexList);
		DynamicObjectCollection queryOne = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype",
				new QFilter[] { qFilter });
		Map<String, String> map = new HashMap<>();
		for (DynamicObject dyn : queryOne) {
			String valType = dyn.getString("valuetype");
			String flexField = dyn.getString("flexfield");
			if ("3".equals(valType)) {
				map.put(flexField, "txt");
			} else {
				map.put(flexField, "base");
			}

		}
		List<Tuple2<String, String>> result = new ArrayList<>(flexList.size());
		for (String s : flexList) {
			String type = (String) map.get(s);
			result.add(new Tuple2<>(type, s));
		}
		return result;
	}

	/**
	 * Detects export by walking the current thread's stack for an exportExcel or exportAssistBal
	 * frame.
	 */
	private boolean isExportExcel() {
		boolean isExportExcel = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			String methodName = element.getMethodName();
			if (methodName.equals("exportExcel") || methodName.equals("exportAssistBal")) {
				isExportExcel = true;
				break;
			}
		}
		return isExportExcel;
	}

	/**
	 * Builds the ledger query from the clicked row and refuses to open it when none of the
	 * report's dimensions belong to the account.
	 */
	private void showSubsiDiaryRpt(DynamicObject rowData, Long account, List<Object> assvals, Long orgId,
			Long measureunit, Long currencyId, boolean isLinkMulSub) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = getSubsiDiaryQueryParam(account, assvals, orgId, measureunit, currencyId,
				isLinkMulSub);
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
		if (flexFilterItems.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("该科目没有当前核算维度类型，不能联查。",
					"AssistBalFormRpt_4", "fi-gl-formplugin"));
			return;
		}
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		String formId = "gl_rpt_subsidiaryledger";
		if (isLinkMulSub) {
			// 联查核算项明细账
			formId = "t_rpt_aux_subledger";
			// The multi-organisation ledger receives the report's orgs and orgview and is told it
			// was opened by a hyperlink click; the single ledger instead gets the combined-assist
			// parameters.
			queryParam.getFilter().addFilterItem("orgs", filterInfo.getValue("orgs"));
			queryParam.getFilter().addFilterItem("orgview", filterInfo.getValue("orgview"));
			parameter.setCustomParam("openType", "HyperClick");
		} else {
			CommonAssistUtil.addComassitHyperParam(this.getQueryParam(), queryParam.getFilter());
		}
		parameter.setFormId(formId);
		parameter.setQueryParam(queryParam);
		parameter.setCustomParam("accounttable",
				((DynamicObject) getModel().getValue("accounttable")).getString("id"));
		this.getView().showForm(parameter);
	}

	/**
	 * Builds a fresh filter for the ledger from the report's current filter, the clicked account
	 * and the optional organisation, currency and measure unit.
	 */
	private ReportQueryParam getSubsiDiaryQueryParam(Long accountId, List<Object> assvals, Long orgId,
			Long measureunit, Long currencyId, boolean isLinkMulSub) {
		ReportQueryParam param = getQueryParam();
		FilterInfo info = param.getFilter();
		if (orgId == null) {
			orgId = getParentOrg();
		}
		Long bookType = getQueryParam().getFilter().getLong("booktype");
		List<FilterItemInfo> flexItem = info.getFlexFilterItems();
		// Flex item i takes assvals element i, so the cached list must have at least as many
		// values as there are flex items. Values are assigned before the removal below so that the
		// indexes still line up.
		for (int i = 0; i < flexItem.size(); i++) {
			FilterItemInfo filterItemInfo = flexItem.get(i);
			Set<Object> vals = new HashSet<>();
			vals.add(assvals.get(i));
			filterItemInfo.setValue(vals);
		}

		// 过滤掉科目不具备的核算维度
		DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview",
				"checkitementry.asstactitem");
		List<String> flexfields = account.getDynamicObjectCollection("checkitementry").stream()
				.map(entryObj -> entryObj.getDynamicObject("asstactitem").getString("flexfield"))
				.collect(Collectors.toList());
		Iterator<FilterItemInfo> iterator = flexItem.iterator();
		while (iterator.hasNext()) {
			// Drops every dimension that the account's check-item entries do not carry.
			if (!flexfields.contains(iterator.next().getPropName())) {
				iterator.remove();
			}
		}

		// 取报表中的时间
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");

		// For the single ledger the start period is raised to the book's start period, and the end
		// period follows if it falls behind. For example, book start 5 with report range 3 to 4
		// becomes 5 to 5.
		if (!isLinkMulSub) {
			// 替换开始期间=max(账簿启用期间，开始期间)
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookType);
			long startPeriodOnBook = book.getStartPeriodId();
			if (startPeriodOnBook > startPeriod) {
				startPeriod = startPeriodOnBook;
				// 结束期间<开始期间
				if (startPeriod > endPeriod) {
					endPeriod = startPeriod;
				}
			}
		}

		FlexUtils.preInitFlexItem(info, true);// 动态多选处理

		FilterInfo filter = new FilterInfo();
		filter.addFilterItem("org", orgId);
		filter.addFilterItem("booktype", info.getLong("booktype"));
		filter.addFilterItem("periodtype", info.getLong("periodtype"));
		filter.addFilterItem("startperiod", startPeriod);
		filter.addFilterItem("endperiod", endPeriod);
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		filter.addFilterItem("account", accountId);
		// A clicked currency cell overrides the report's currency setting.
		if (currencyId != null) {
			filter.addFilterItem("currency", currencyId);
		} else {
			filter.addFilterItem("currency", info.getString("currency"));
		}
		if (info.containProp("issubstractpl")) {
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}

		filter.addFilterItem("showqty", info.getBoolean("showqty"));
		filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
		filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
		filter.addFilterItem("measureunits", measureunit);
		filter.setFlexFilterItems(flexItem);

		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		return queryParam;
	}

	@Override
	protected BasedataEdit getOrgEdit() {
		return (BasedataEdit) this.getControl("orgs");
	}

	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// A null or zero id clears the organisation selection; any other id becomes a one-element
		// selection.
		if (orgId == null || orgId == 0L) {
			getModel().setValue("orgs", null);
		} else {
			getModel().setValue("orgs", new Long[] { orgId });
		}
	}

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}

	/**
	 * Outside single-organisation mode, puts the parent organisation's name in front of the shown
	 * filter text as "name; filters" inside the localised label. The name stays empty when there
	 * is no parent organisation or its id is zero.
	 */
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		String formatedFilterString = evt.getFormatedFilterString();
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			return;
		}
		Long parentOrg = getParentOrg();
		String name = "";
		if (parentOrg != null && parentOrg != 0L) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org");
			name = org.getString("name");
		}
		String result = String.format(
				ResManager.loadKDString("核算组织：%s", "AssistBalFormRpt_1", "fi-gl-formplugin"),
				name + "; " + formatedFilterString);
		evt.setFormatedFilterString(result);
	}

}
