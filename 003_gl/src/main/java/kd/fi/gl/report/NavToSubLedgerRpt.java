/*
 * Drills down from a balance-style report either to the subledger report or to the voucher list,
 * each opened in a new main tab. SLBuilder gathers accounts, organizations, org view, currency,
 * account number, debit side and a serialized extra filter. The constructor copies these into the
 * instance's own collections, holding organizations as a set so duplicates collapse. apply builds
 * a subledger filter from the source filter, adjusting periods and the account only for a
 * single-org, single-account drill into a business-unit book. openVoucher builds a voucher QFilter
 * from the source filter plus the account number and the debit or credit side.
 */
package kd.fi.gl.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.StringUtils;

public class NavToSubLedgerRpt {
	private static final Log log = LogFactory.getLog(NavToSubLedgerRpt.class);
	private final ReportQueryParam param;
	private final IFormView view;

	private final List<Long> accIds = new ArrayList<>(16);
	private final Set<Long> orgIds = new HashSet<>();
	/**
	 * Passed to the book lookup as 0 when null, and into the subledger filter as is.
	 */
	private final Long orgView;
	private final Long curId;
	private final boolean showSum;
	private final boolean isDebit;
	private final String number;
	private final String filterList;

	public void apply() {		
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo info = param.getFilter();
		// An org of 0 in the source filter is not added, so orgIds may stay empty and the
		// single-book adjustment below is then skipped.
		if (orgIds.isEmpty()) {
			long org = info.getLong("org");
			if(org != 0){
				orgIds.add(org);
			}
			
		}
		long periodType = info.getLong("periodtype");
		Long bookType = info.getLong("booktype");
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");
		Date dateBegin = info.getDate("datebegin");
		Date dateEnd = info.getDate("dateend");
		long currencyRpt = info.getLong("currencyrpt");
		boolean show_currencyRpt = info.getBoolean("showrpt");

		//下钻选择的一个账簿
		if(orgIds.size() == 1&&accIds.size() ==1){
			Long org = orgIds.iterator().next();
			Long accId = accIds.get(0);
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgView==null?0:orgView.longValue(), org, bookType);
			// Only a book found for this org view, org and book type that is a business unit gets
			// the adjustments.
			if(book != null&&book.isIsbizunit()){

				//日期有值的情况下，重新取下日期对应期间
				if(dateBegin != null && dateEnd != null){
					DynamicObject sp = GLUtil.getPeriodByDate(dateBegin, periodType);
					DynamicObject ep = GLUtil.getPeriodByDate(dateEnd, periodType);
					//找不到期间，才取期间传递的默认期间
					if(sp!=null&&ep!=null){
						startPeriod = sp.getLong("id");
						endPeriod = ep.getLong("id");
					}
					
				}
					
				//下钻后取科目起始期间和账簿的起始期间就大的日期，同时大于起始期间，则结束期间也是该期间
				long startPeriodOnBook = book.getStartPeriodId();
				// Period ids are compared as numbers. Example: start 100, end 103 and book start
				// 105 give start 105 and end 105, so the range never ends before it starts.
				if(startPeriodOnBook > startPeriod){
					startPeriod = startPeriodOnBook;
					if(startPeriod > endPeriod){
						endPeriod = startPeriod;
					}
				}
					
				//截止日期为空时取结束期间的结束日期
				if(dateEnd == null){
					// Needs the end period in the bd_period cache. Its end date becomes the date
					// at which the account version is resolved.
					DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
					dateEnd = period.getDate("enddate");
				}//按主档取原账簿的科目
				// Maps the drilled account through its master id to the version valid in this org
				// at dateEnd. When none is found, the drilled id is kept.
				DynamicObject acctOri = GLUtil.getAccIdByMasterId(org, accId, dateEnd);
				log.info("余额表联查--:accOriId:"+(acctOri==null?0L:acctOri.getLong("id"))+"  accId:"+accId);
				if(acctOri != null){
					accIds.set(0,acctOri.getLong("id"));
				}
				
				
				
			}
			
		}
		

		String curStr;
		if (null != curId && 0 != curId) {
			curStr = String.valueOf(curId);
		} else {
			curStr = info.getString("currency");
		}
		FilterInfo filter = new FilterInfo();

		filter.addFilterItem("orgview",orgView);
		// org is set to null and the organizations go only in the orgs list.
		filter.addFilterItem("org", null);
		filter.addFilterItem("orgs", new ArrayList<>(orgIds));
		filter.addFilterItem("booktype", bookType);
		filter.addFilterItem("periodtype", periodType);
		filter.addFilterItem("startperiod", startPeriod);
		filter.addFilterItem("endperiod", endPeriod);
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		filter.addFilterItem("account", accIds);
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		filter.addFilterItem("currency", curStr);
		filter.addFilterItem("currencyrpt", currencyRpt);
		filter.addFilterItem("searchtype", "1");
		// 科目合并损益表
		if (info.containProp("issubstractpl")) {
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}
		filter.addFilterItem("yearbalzero", info.getBoolean("yearbalzero"));
		// 合计
		filter.addFilterItem("showdailysum", showSum);
		// 显示报告货币
		filter.addFilterItem("showrpt", show_currencyRpt);
		// 显示数量核算
		filter.addFilterItem("showqty", info.getBoolean("showqty"));
		// 显示叶子科目
		filter.addFilterItem("showleafaccount", info.getBoolean("showleafaccount"));
		filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
		filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
		// 处理联查带入的通用辅助账查询过滤方案
		CommonAssistUtil.addComassitHyperParam(param, filter);
		report.setCustomParam("accounttable", String.valueOf(info.getLong("accounttable")));

		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		view.showForm(report);
	}

	/**
	 * 打开凭证列表界面
	 */
	public void openVoucher() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("gl_voucher");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);

		FilterInfo info = param.getFilter();
		// Takes the first organization of the set, or the source filter org when the set is empty.
		// With several organizations, HashSet iteration order decides which one is used.
		String org = (orgIds.size() > 0 ? orgIds.iterator().next() : info.getLong("org")) + "";
		String curStr = info.getString("currency");
		Long bookType = info.getLong("booktype");
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");
		String subjectNumber = number;

		showParameter.getCustomParams().put("org", org);
		showParameter.getCustomParams().put("booktype", bookType.toString());

		// 拼装凭证查询界面的过滤条件
		QFilter allFilter = new QFilter("booktype", "=", bookType);// 账簿类型
		
		allFilter.and(new QFilter("period", ">=", startPeriod));// 开始期间
		allFilter.and(new QFilter("period", "<=", endPeriod));// 结束期间
		showParameter.getCustomParams().put("subjectNumber", subjectNumber);
		// Matches the drilled account and its sub-accounts by number prefix; for example, number
		// 1002 matches 1002 and 100201.
		allFilter.and(new QFilter("entries.account.number", "like", subjectNumber + "%"));// 科目
		allFilter.and(new QFilter("billstatus", "!=", "A"));
		// Only voucher entries with a nonzero local amount on the drilled side are listed.
		if (isDebit) {// 借方
			allFilter.and(new QFilter("entries.debitlocal", "!=", 0));
		} else {
			allFilter.and(new QFilter("entries.creditlocal", "!=", 0));
		}
		// 追加传入的序列化过滤条件
		if (StringUtils.isNotEmpty(filterList)) {
			allFilter.and(QFilter.fromSerializedString(filterList));
		}
		// 核算币
		if (!curStr.equals("allcurrency") && !curStr.equals("basecurrency")) {
			allFilter.and(new QFilter("entries.currency", "=", Long.valueOf(curStr)));// 核算币
		}
		showParameter.getCustomParams().put("filter", allFilter.toSerializedString());
		showParameter.getCustomParams().put("source", "VoucherSummaryFormRpt");
		//记账日期范围
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Needs the source filter's startperiod and endperiod to hold period objects. The booked
		// date range runs from the start period's begin date to the end period's end date, and
		// unlike in apply these periods are never adjusted.
		showParameter.setCustomParam("bookeddate", new Object[] {sdf.format(info.getDynamicObject("startperiod").get("begindate")),sdf.format(info.getDynamicObject("endperiod").get("enddate"))});

		view.showForm(showParameter);
	}

	/**
	 * Copies the builder's collections, so later builder calls do not change an instance already
	 * built.
	 */
	private NavToSubLedgerRpt(SLBuilder builder){
		this.param = builder.param;
		this.view = builder.view;
		this.accIds.addAll(builder.accIds);
		this.orgIds.addAll(builder.orgIds);
		this.curId = builder.curId;
		this.showSum = builder.showSum;
		this.isDebit = builder.isDebit;
		this.number = builder.number;
		this.filterList = builder.filterList;
		this.orgView = builder.orgView;
	}

	public static class SLBuilder {
		private ReportQueryParam param;
		private IFormView view;
		private List<Long> accIds = new ArrayList<>(16);
		private Set<Long> orgIds = new HashSet<>();
		private Long curId;
		private boolean showSum;
		private boolean isDebit;
		private String number;
		private String filterList;
		private Long orgView = null;

		public SLBuilder(ReportQueryParam param, IFormView view) {
			this.param = param;
			this.view = view;
		}

		public SLBuilder accountId(Long accId) {
			accIds.add(accId);
			return this;
		}

		public SLBuilder accountIds(Collection<Long> toAddAccIds) {
			accIds.addAll(toAddAccIds);
			return this;
		}

		public SLBuilder currencyId(Long curId) {
			this.curId = curId;
			return this;
		}

		/**
		 * Unlike NavToAssRpt.Builder, adds the id even when it is null or 0.
		 */
		public SLBuilder orgId(Long orgId) {
			orgIds.add(orgId);
			return this;
		}

		public SLBuilder orgIds(List<Long> orgIds) {
			this.orgIds.addAll(orgIds);
			return this;
		}
		
		public SLBuilder orgView(Long orgView) {
			this.orgView = orgView;
			return this;
		}

		public SLBuilder showSum(boolean showSum) {
			this.showSum = showSum;
			return this;
		}

		public SLBuilder number(String number) {
			this.number = number;
			return this;
		}

		public SLBuilder isDebit(boolean isDebit) {
			this.isDebit = isDebit;
			return this;
		}

		public SLBuilder filterList(String filterList) {
			this.filterList = filterList;
			return this;
		}

		public NavToSubLedgerRpt build() {
			return new NavToSubLedgerRpt(this);
		}
	}
}
