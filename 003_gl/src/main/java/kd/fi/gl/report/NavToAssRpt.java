/*
 * Opens a report in a new main tab, drilled down from the current report. It copies the current
 * query filter and overrides it with the accounts, organizations, currency, measure unit and
 * assist groups collected through the Builder. apply reads the source filter from param, swaps in
 * the periods matching the date range when both dates resolve, turns the assist group records into
 * flex filter items, and passes the new query to view.showForm. The instance holds the Builder's
 * own lists, so anything apply adds to orgIds also lands there.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

public class NavToAssRpt {
	protected ReportQueryParam param;
	protected IFormView view;

	protected List<Long> accIds;
	protected List<Long> orgIds;
	protected Long curId;
	protected Long measureunitId;
	protected List<Long> assgrpIds;
	/**
	 * Target report form id. Null opens the subsidiary ledger, and gl_rpt_assistbalance and
	 * t_rpt_aux_subledger get the organization list as well.
	 */
	protected String navKey;
	protected DynamicObject rowData;

	public void apply() {
		ReportShowParameter report = new ReportShowParameter();
		if (null == navKey) {
			report.setFormId("gl_rpt_subsidiaryledger");
		} else {
			report.setFormId(navKey);
		}
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo info = param.getFilter();
		// Falls back to the source filter's org so that orgIds.get(0) below has an element.
		if (orgIds.isEmpty()) {
			orgIds.add(info.getLong("org"));
		}
		Long bookType = info.getLong("booktype");
		FilterInfo filter = new FilterInfo();
		long periodType = info.getLong("periodtype");
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");
		// 日期有值的情况下，重新取下日期对应期间
		Date dateBegin = info.getDate("datebegin");
		Date dateEnd = info.getDate("dateend");
		// Both dates must be present and both must resolve to a period of this period type.
		// Otherwise the source filter's period ids stay; for example, a begin date with no
		// matching period leaves both start and end unchanged.
		if (dateBegin != null && dateEnd != null) {
			DynamicObject sp = GLUtil.getPeriodByDate(dateBegin, periodType);
			DynamicObject ep = GLUtil.getPeriodByDate(dateEnd, periodType);
			// 找不到期间，才取期间传递的默认期间
			if (sp != null && ep != null) {
				startPeriod = sp.getLong("id");
				endPeriod = ep.getLong("id");
			}

		}
		// Key is a flex field, and the values are every assist value seen for it across the
		// selected groups. A HashMultimap drops repeated key-value pairs.
		Multimap<String, Object> flexProp = getFlexProp(assgrpIds);
		if ("gl_rpt_assistbalance".equals(navKey)) {
			filter.addFilterItem("orgs", orgIds);
			filter.addFilterItem("showorg", info.getBoolean("showorg"));
			filter.addFilterItem("orgview", info.getValue("orgview"));
			// Needs at least one account id, since accIds.get(0) is read, and only that first
			// account's check items are used.
			if (assgrpIds.isEmpty()) {
				DynamicObject acct = BusinessDataServiceHelper.loadSingle(accIds.get(0),
						"bd_accountview");// 获取当前会计科目辅助核算项目信息
				DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
				for (DynamicObject entryRow : entry) {
					DynamicObject assit = entryRow.getDynamicObject("asstactitem");
					// 未指定辅助核算组时，按科目的全部核算维度过滤
					flexProp.put(assit.getString("flexfield"), 0);
				}
			}
		}
		List<FilterItemInfo> ass = new ArrayList<>(flexProp.size());
		// With no assist group selected, each flex field gets an empty value set, so the
		// placeholder 0 values never reach the filter. With groups selected, the field's collected
		// values become an "in" condition.
		for (Map.Entry<String, Collection<Object>> entry : flexProp.asMap().entrySet()) {
			ass.add(
					new FilterItemInfo(entry.getKey(), assgrpIds.isEmpty() ? new HashSet<>() : new HashSet<>(entry.getValue()),
							"in"));
		}
		String curStr;
		// A currency id of null or 0 means none was chosen, so the source filter's currency string
		// is kept.
		if (null != curId && 0 != curId) {
			curStr = String.valueOf(curId);
		} else {
			curStr = info.getString("currency");
		}
		// Only the aux subledger takes the organization list here. Every other target gets the
		// first organization as org, and the assist balance also keeps the orgs added above.
		if ("t_rpt_aux_subledger".equals(navKey)) {
			filter.addFilterItem("orgs", orgIds);
		} else {
			filter.addFilterItem("org", orgIds.get(0));
		}
		filter.addFilterItem("booktype", bookType);
		filter.addFilterItem("periodtype", periodType);
		filter.addFilterItem("startperiod", startPeriod);
		filter.addFilterItem("endperiod", endPeriod);
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		filter.addFilterItem("account", accIds);
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		filter.addFilterItem("currency", curStr);
		filter.addFilterItem("measureunits", measureunitId);
		filter.addFilterItem("showqty", info.getBoolean("showqty"));
		filter.addFilterItem("showleafaccount", info.getBoolean("showleafaccount"));
		filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
		filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
		// 科目合并损益表
		if (info.containProp("issubstractpl")) {
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}
		// 处理联查带入的通用辅助账查询过滤方案
		CommonAssistUtil.addComassitHyperParam(param, filter);

		filter.setFlexFilterItems(ass);
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		report.setCustomParam("accounttable", String.valueOf(info.getLong("accounttable")));
		view.showForm(report);

	}

	/**
	 * Loads the assvals JSON of each gl_assist record whose id is in assgrpIds and flattens every
	 * record's value map into one multimap. The combiner is only called for a parallel stream, and
	 * this stream is sequential.
	 */
	private static Multimap<String, Object> getFlexProp(Collection<Long> assgrpIds) {
		return BusinessDataServiceHelper
				.loadFromCache("gl_assist", "assvals", new QFilter[] { new QFilter("id", "in", assgrpIds) })
				.values().stream()
				.flatMap(dyn -> new FlexValueJson(dyn.getString("assvals")).getValueMap().entrySet().stream())
				.collect(Collector.of(HashMultimap::create, (map, entry) -> map.put(entry.getKey(), entry.getValue()),
						(map1, map2) -> {
							map1.putAll(map2);
							return map1;
						}));
	}

	/**
	 * Assigns the Builder's lists by reference, so each instance built from one Builder shares its
	 * lists.
	 */
	protected NavToAssRpt(Builder builder) {
		super();
		this.param = builder.param;
		this.view = builder.view;
		this.accIds = builder.accIds;
		this.orgIds = builder.orgIds;
		this.curId = builder.curId;
		this.measureunitId = builder.measureunitId;
		this.assgrpIds = builder.assgrpIds;
		this.navKey = builder.navKey;
		this.rowData = builder.rowData;

	}

	/**
	 * orgId and assgrpId skip null and 0; accountId and the collection adders add whatever they
	 * get.
	 */
	public static class Builder {
		private ReportQueryParam param;
		private String navKey;
		private IFormView view;
		private List<Long> accIds = new ArrayList<>(16);
		private List<Long> orgIds = new ArrayList<>(16);
		private Long curId;
		private Long measureunitId;
		private DynamicObject rowData;
		private List<Long> assgrpIds = new ArrayList<>(16);

		public Builder(ReportQueryParam param, IFormView view) {
			this.param = param;
			this.view = view;
		}

		public Builder accountId(Long accId) {
			this.accIds.add(accId);
			return this;
		}

		public Builder accountIds(Collection<Long> toAddIds) {
			this.accIds.addAll(toAddIds);
			return this;
		}

		public Builder navKey(String navKey) {
			this.navKey = navKey;
			return this;
		}

		public Builder currencyId(Long curId) {
			this.curId = curId;
			return this;
		}

		public Builder orgId(Long orgId) {
			if (null != orgId && 0 != orgId) {
				this.orgIds.add(orgId);
			}
			return this;
		}

		public Builder orgIds(Collection<Long> toAddOrgIds) {
			this.orgIds.addAll(toAddOrgIds);
			return this;
		}

		public Builder measureunitId(Long measureunitId) {
			this.measureunitId = measureunitId;
			return this;
		}

		public Builder assgrpId(Long assgrpId) {
			if (null != assgrpId && 0 != assgrpId) {
				this.assgrpIds.add(assgrpId);
			}

			return this;
		}

		public Builder assgrpIds(Collection<Long> toAddAssgrpIds) {
			this.assgrpIds.addAll(toAddAssgrpIds);
			return this;
		}

		public Builder rowData(DynamicObject rowdata) {
			this.rowData = rowdata;
			return this;
		}

		public NavToAssRpt build() {
			return new NavToAssRpt(this);
		}
	}
}
