/*
 * Builds a general-ledger daily report by reading several sources: voucher entries, period
 * balances and balance-log rows whose calculated flag is "0". When profit and loss is subtracted,
 * it also reads initial balances and closing vouchers. Each data set goes into one shared
 * DailyRptCollector. The constructor resolves the chosen accounts into id-keyed and masterid-keyed
 * tree maps and fixes the output row layout. query() then builds per-source filters, splits them
 * by org, runs each chunk through a fetch function and returns the collector's summed result.
 * Summing follows a SumSchema of leaf, parent and total DataSchema chains built on that layout,
 * and the day values the voucher fetch functions put into chartDataMap become a cached per-day
 * chart.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;

public class DailyRptParallelQuery {

	private static final Log logger = LogFactory.getLog(DailyRptParallelQuery.class);

	/**
	 * Split count passed to QueryParamRpt.splitQFilter; the resulting chunks are still processed
	 * one after another by query().
	 */
	private static final int PARALLELISM = Runtime.getRuntime().availableProcessors() + 1;

	/**
	 * Both counts are summed in every schema, since getSumBy always starts from this list.
	 */
	private static final String CT_PROP = "debitcount,creditcount";
	/**
	 * Template for the six amount columns; '#' is replaced by local, for, qty or rpt, e.g. "local"
	 * gives predebitlocal, precreditlocal, debitlocal, creditlocal, todebitlocal and
	 * tocreditlocal.
	 */
	private static final String AMOUNT_FIELD = "predebit#,precredit#,debit#,credit#,todebit#,tocredit#";

	private DailyRptQueryParam qpRpt;

	/**
	 * Layout shared by every DataSchema and the collector; built once in the constructor, so flags
	 * read later do not change it.
	 */
	private RowMeta outPutRowMeta;

	/**
	 * Leading key columns of outPutRowMeta, set as a side effect of getOutPutRowMeta and handed to
	 * the query parameter as "groupByFields".
	 */
	private String[] groupByFields;

	/**
	 * Per-day pair of values keyed by the DateFormat.getDateInstance() string of the day; a
	 * concurrent map because it is handed to every voucher fetch function.
	 */
	private Map<String, BigDecimal[]> chartDataMap;

	/**
	 * Accounts keyed by masterid; its key set also restricts every query when accounts were
	 * chosen.
	 */
	private Map<Object, TreeNode> accMasterIdMap;

	/**
	 * Accounts keyed by account id; holds every node built in setAccountMap.
	 */
	private Map<Object, TreeNode> accIdMap;

	/**
	 * Column list for bd_accountview reads; setAccountMap reads exactly these aliases, including
	 * parent and pnum.
	 */
	private static final String SIMP_ACCT_SELECTOR = "id,masterid,parent.id parent,parent.number pnum,number,level,isleaf,dc,isassist,isqty";

	/**
	 * Order matters: setAccountParam must fill the account maps before query() builds filters from
	 * them, and getOutPutRowMeta must run before groupByFields is published on the parameter.
	 */
	public DailyRptParallelQuery(DailyRptQueryParam qParam) {
		this.qpRpt = qParam;
		setAccountParam();
		this.outPutRowMeta = getOutPutRowMeta();
		this.chartDataMap = new ConcurrentHashMap<>();
		qParam.setCustomParam("groupByFields", groupByFields);
	}
	
	/**
	 * Runs one chunk in the calling thread; try-with-resources closes the data set whether
	 * collectData returns or throws, so each chunk's query is released before the next starts.
	 */
	private void excute(CountDownLatch cdl , DailyRptCollector collector, DataSet dt, DataFetchFunction function, CollectorParam param) {
		try (DataSet voucherDataSet = dt;) {
			collector.collectData(voucherDataSet, function);
		} 
	}

	public DataSet query() {
		// Each source's filter array is split on its "org" condition so a large org list is read
		// as several smaller data sets.
		List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(getBalanceFilters(), "org", PARALLELISM);
		List<QFilter[]> voucherFilters = QueryParamRpt.splitQFilter(getVoucherFilter(), "org", PARALLELISM);
		List<QFilter[]> balanceLogFilters = QueryParamRpt.splitQFilter(getBalanceLogFilters(), "org",PARALLELISM);
		List<QFilter[]> plvoucherFilters = new ArrayList<>();
		List<QFilter[]> initBalFilters = new ArrayList<>();
		// These two sources only exist when profit and loss is subtracted; otherwise their lists
		// stay empty and add nothing to the latch count.
		if (qpRpt.isSubstractPL()) {
			plvoucherFilters = QueryParamRpt.splitQFilter(getPlVoucherFilter(), "org", PARALLELISM);
			initBalFilters = QueryParamRpt.splitQFilter(getInitBalFilter(), "org", PARALLELISM);
		}

		CountDownLatch cdl = new CountDownLatch(
				balanceFilters.size() + voucherFilters.size() + plvoucherFilters.size() + initBalFilters.size() + balanceLogFilters.size());

		
		// One CollectorParam and one collector are shared by all chunks, so every source adds into
		// the same sums.
		CollectorParam param = new CollectorParam(outPutRowMeta, accIdMap, accMasterIdMap, getSumSchema(), qpRpt);
		
		DailyRptCollector collector = new DailyRptCollector(param);
		
		// Both sources here pass true as the first VoucherFetchFunction flag, the initial-balance
		// one also true as the second, and both look accounts up in accIdMap, whereas every later
		// source uses accMasterIdMap.
		if (qpRpt.isSubstractPL()) {
			for (QFilter[] filters : initBalFilters) {
				DataSet dt = getInitBalSet(filters);
				 excute(cdl, collector,
						dt,
						new VoucherFetchFunction(param ,accIdMap , chartDataMap, dt.getRowMeta(), true, true), param);
			}
			for (QFilter[] voucherFilter : plvoucherFilters) {
				DataSet dt = getVoucherSet(voucherFilter);
				excute(cdl, collector, 
						dt,new VoucherFetchFunction(param ,accIdMap , chartDataMap, dt.getRowMeta(), true, false), param);
			}
		}

		for (QFilter[] voucherFilter : voucherFilters) {
			DataSet dt = getVoucherSet(voucherFilter);
			excute(cdl, collector, 
					dt,
					new VoucherFetchFunction(param ,accMasterIdMap , chartDataMap, dt.getRowMeta(), false, false), param);

		}

		// Period balances and balance-log rows share the column layout of getBalanceSel and
		// getBalLogSel and go through their own fetch functions.
		for (QFilter[] balanceFilter : balanceFilters) {
			DataSet dt = getAcctBalance(balanceFilter);
			excute(cdl, collector,
					dt,
					new BalanceFetchFunction(param,accMasterIdMap, dt.getRowMeta()), param);
		}
		
		for (QFilter[] blFilter : balanceLogFilters) {
			DataSet dt = getBalLogSet(blFilter);
			excute(cdl, collector,
					dt,
					new BalanceLogFetchFunction(param,accMasterIdMap, dt.getRowMeta()), param);
		}

		// Errors are checked only after all chunks are collected; the forEach throws on the first
		// message it reaches, so only one error is reported even when several were recorded.
		if (collector.getErrorMap().size() > 0) {
			Map<String, String> errorMap = collector.getErrorMap();
			errorMap.values().forEach((value) -> {
				throw new KDBizException(String.format(
						ResManager.loadKDString("日报表计算出错：%s", "DailyRptParallelQuery_0", "fi-gl-report"), value));
			});
		}

		// 缓存图表数据
		cacheDailyChartData();

		// collector.finish() produces the summed data set, which getResult relabels and extends.
		return getResult(collector.finish());
	}

	/**
	 * Adds columns after summing: the total label, local currency looked up from orgid, and, when
	 * report currency is shown, a constant currencyrptid column holding the report currency id as
	 * an expression.
	 */
	private DataSet getResult(DataSet finish) {
		finish = setSumupName(finish);
		finish = this.qpRpt.addCurLocal("orgid", finish);
		if (qpRpt.isShowRpt()) {
			finish = finish.addField("" + qpRpt.getCurRpt(),
					"currencyrptid");
		}
		return finish;
	}

	// 科目为空的汇总行名称显示为合计
	private DataSet setSumupName(DataSet ds) {
		// Every column keeps its position; only "name" is replaced by a case expression, so a row
		// whose account is null, a total row, shows the localized total label.
		List<String> cols = ReportUtils.getDataSetCols(ds);
		List<String> list = new ArrayList<>();
		for (String col : cols) {
			if (col.equalsIgnoreCase("name")) {
				list.add("case account when null then '" + ReportMulLang.getHeJi() + "' else name end as name");
			} else {
				list.add(col);
			}
		}
		return ds.select(list.toArray(new String[0]));

	}

	private void cacheDailyChartData() {
		// For VIRTUAL_M orgs the cache entry is overwritten with null instead of built, so a chart
		// from an earlier query does not remain.
		if (qpRpt.getOrgType() == OrgType.VIRTUAL_M) {
			CacheHelper.getDistributeCache(CacheModule.report).put("dailyQuery-chartMap", null);
			return;
		}
		Map<String, List<?>> map = new HashMap<>();
		List<Double> dataList = new ArrayList<>();
		List<String> axisList = new ArrayList<>();
		List<String> idxList = new ArrayList<>();
		// When the range is a single day and a period begin date exists, the chart starts at the
		// period begin date, so it runs from period start to the chosen day.
		long begin = isSameDay() && qpRpt.getPeriodBeginDate() != null ? qpRpt.getPeriodBeginDate().getTime()
				: qpRpt.getDateBegin().getTime();
		long end = qpRpt.getDateEnd().getTime();
		// The full formatted strings are looked up in chartDataMap, so they only hit when the
		// fetch functions key days with the same default-locale format.
		DateFormat dFormat = DateFormat.getDateInstance();
		// 横坐标为日
		for (long time = begin; time < end; time += 1000L * 60 * 60 * 24) {
			// Steps are fixed 24-hour jumps and end is exclusive: begin on the 1st at 00:00 and
			// end on the 3rd at 00:00 give days 1 and 2. Axis labels drop the first five
			// characters of the formatted date, while idxList keeps the full string as the key.
			String format = dFormat.format(new Date(time));
			axisList.add(format.substring(5));
			idxList.add(format);
		}
		// Each day adds two values, value[0] then value[1] rounded half up to two decimals, or two
		// zeros when the day has no data, so dataList is always twice as long as axisList.
		for (String idx : idxList) {
			BigDecimal[] value = chartDataMap.get(idx);
			if (value != null) {
				dataList.add(value[0].setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
				dataList.add(value[1].setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			} else {
				dataList.add((double) 0);
				dataList.add((double) 0);
			}
		}
		map.put("dataList", dataList);
		map.put("axisList", axisList);
		CacheHelper.getDistributeCache(CacheModule.report).put("dailyQuery-chartMap",
				SerializationUtils.toJsonString(map));
	}

	/**
	 * Compares formatted dates, so two times on the same calendar day count as equal whatever
	 * their time.
	 */
	private boolean isSameDay() {
		DateFormat dFormat = DateFormat.getDateInstance();
		return dFormat.format(this.qpRpt.getDateBegin()).equals(dFormat.format(this.qpRpt.getDateEnd()));
	}

	/**
	 * All three chains resolve their columns against outPutRowMeta: the leaf chain starts at the
	 * leaf level, the parent chain at the quantity parent level, and the total schema is a single
	 * level.
	 */
	private SumSchema getSumSchema() {

		DataSchema leafSchema = getDataSchema(false);
		DataSchema parentSchema = getDataSchema(true);
		DataSchema totalSchema = getTotalSchema();

		return new SumSchema(leafSchema, parentSchema, totalSchema);
	}

	/**
	 *
	 * @param isParent 是否汇总到父级科目
	 * 增加辅助账汇总，父级科目不进行辅助账维度的汇总
	 */
	private DataSchema getDataSchema(boolean isParent) {
		// The chain runs from the finest grouping to the coarsest: leaf or parent-leaf, org,
		// currency, then account; dimensions that are switched off yield null.
		DataSchema leafSchema = null;
		DataSchema myLeafSchema = isParent ? getParentLeafSchema() : getLeafSchema();
		DataSchema curSchema = getCurSchema();
		DataSchema orgSchema = getOrgSchema();
		DataSchema accountSchema = getAccountSchema();
		/**
		 * 将各个维度Schema 连接到一起
		 *
		 */
		leafSchema = put(leafSchema, myLeafSchema);
		leafSchema = put(leafSchema, orgSchema);
		leafSchema = put(leafSchema, curSchema);
		leafSchema = put(leafSchema, accountSchema);

		return leafSchema;
	}

	/**
	 *
	 * @param result 汇总后的结果， 如果是第一次调用，则为空
	 * @param input  某个维度的Schema，如果为空，则该维度不进行汇总统计
	 */
	private DataSchema put(DataSchema result, DataSchema input) {
		// The first non-null schema becomes the head. Each later one is appended to the end of the
		// head's parent chain (DataSchema.setParent), and a null input leaves the chain as it is.
		if (result == null) {
			result = input;
		} else {
			result.setParent(input);
		}
		return result;
	}

	/**
	 * Group columns come first and are captured in groupByFields before counts and amounts are
	 * appended. With only local amounts the row is account, debitcount, creditcount and six local
	 * amounts, nine fields; currency adds currencyid plus six "for" amounts.
	 */
	private RowMeta getOutPutRowMeta() {
		List<Field> fieldList = new ArrayList<>(16);
		fieldList.add(new Field("account", DataType.LongType));
		if (qpRpt.isQueryCurrency()) {
			fieldList.add(new Field("currencyid", DataType.LongType));
		}
		if (qpRpt.isShowOrg()) {
			fieldList.add(new Field("orgid", DataType.LongType));
		}
		if (qpRpt.isShowAssist()) {
			fieldList.add(new Field("assgrp", DataType.LongType));
		}

		if (qpRpt.isShowQty()) {
			fieldList.add(new Field("measureunit", DataType.LongType));
		}

		this.groupByFields = fieldList.stream().map(Field::getName).toArray(String[]::new);

		List<String> amountField = new ArrayList<>(8);
		String[] amountLocals = AMOUNT_FIELD.replace("#",
				"local").split(",");
		Collections.addAll(amountField, amountLocals);

		// Counts sit after the group keys and before all amounts, whatever flags are set.
		for (String ct : CT_PROP.split(",")) {
			fieldList.add(new Field(ct, DataType.IntegerType));
		}

		if (qpRpt.isQueryCurrency()) {
			String[] amountFors = AMOUNT_FIELD.replace("#",
					"for").split(",");
			Collections.addAll(amountField, amountFors);
		}
		if (qpRpt.isShowQty()) {
			String[] amountQtys = AMOUNT_FIELD.replace("#",
					"qty").split(",");
			Collections.addAll(amountField, amountQtys);
		}
		if (qpRpt.isShowRpt()) {
			String[] amountQtys = AMOUNT_FIELD.replace("#", "rpt")
					.split(",");
			Collections.addAll(amountField, amountQtys);
		}
		for (String amount : amountField) {
			fieldList.add(new Field(amount, DataType.BigDecimalType));
		}
		return new RowMeta(fieldList.toArray(new Field[0]));
	}

	/**
	 * With FOREIGN or BASE currency type the total stays split by currencyid and includes foreign
	 * amounts; otherwise the group-by is empty and all rows fold into one total row.
	 */
	private DataSchema getTotalSchema() {
		boolean includeFor = isGroupByFor();
		String[] groupBy = includeFor ? new String[] { "currencyid" } : new String[] {};
		String[] sumBy = getSumBy(includeFor, isGroupByLocal(), false);
		return getDataSchema(groupBy, sumBy);
	}

	/**
	 * Always groups by account, adding currencyid under the same currency-type rule as the total
	 * schema.
	 */
	private DataSchema getAccountSchema() {
		boolean includeFor = isGroupByFor();
		String[] groupBy = includeFor ? new String[] { "account", "currencyid" }
				: new String[] { "account" };
		String[] sumBy = getSumBy(includeFor, isGroupByLocal(), false);
		return getDataSchema(groupBy, sumBy);
	}

	/**
	 * Only built when currency is shown; it always sums foreign amounts.
	 */
	private DataSchema getCurSchema() {
		if (!sumUpCur()) {
			return null;
		}
		String[] groupBy = new String[] { "account", "currencyid" };
		String[] sumBy = getSumBy(true, isGroupByLocal(), false);
		return getDataSchema(groupBy, sumBy);
	}

	private static final String[] orgGrp = { "account", "currencyid", "orgid" };

	/**
	 * The org level always sums both foreign and local amounts, whatever the org type.
	 */
	private DataSchema getOrgSchema() {
		if (!sumUpOrg()) {
			return null;
		}
		String[] sumBy = getSumBy(true, true, false);
		return getDataSchema(orgGrp, sumBy);
	}

	private static final String[] leafGrp = { "account", "currencyid", "orgid",
			"assgrp", "measureunit" };
	
	/**
	 * Exists only with assist or quantity shown and sums qty; local amounts are included whenever
	 * orgs are shown, even for VIRTUAL_M.
	 */
	private DataSchema getLeafSchema() {
		if (!sumUpLeaf()) {
			return null;
		}
		String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isGroupByLocal(), true);
		return getDataSchema(leafGrp, sumBy);
	}
	
	private static final String[] parentGrp = { "account", "currencyid",
			"orgid", "measureunit" };

	
	/**
	 * 数量父级科目汇总回复上级
	 * */
	private DataSchema getParentLeafSchema() {
		// Same sums as the leaf level but grouped without assgrp, so quantities roll up per
		// account, currency, org and unit.
		if (!qpRpt.isShowQty()) {
			return null;
		}
		
		String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isGroupByLocal(), true);
		return getDataSchema(parentGrp, sumBy);
	}

	private boolean sumUpLeaf() {
		return qpRpt.isShowAssist() || qpRpt.isShowQty();
	}

	private boolean sumUpOrg() {
		return qpRpt.isShowOrg();
	}

	private boolean sumUpCur() {
		return qpRpt.isShowCurrency();
	}

	private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
		return DataSchema.getDataSchema(groupBy, sumBy, outPutRowMeta);
	}

	/**
	 * Builds a comma list in the order counts, for, local, qty, rpt; rpt is added whenever report
	 * currency is shown. Example: includeFor only with no rpt gives debitcount, creditcount and
	 * the six for amounts, eight names.
	 */
	private String[] getSumBy(boolean includeFor, boolean includeLocal, boolean includeQty) {
		String str = CT_PROP;
		if (includeFor) {
			str += "," + AMOUNT_FIELD.replace("#", "for");
		}
		if (includeLocal) {
			str += "," + AMOUNT_FIELD.replace("#",
					"local");
		}
		if (includeQty) {
			str += "," + AMOUNT_FIELD.replace("#",
					"qty");
		}
		if (qpRpt.isShowRpt()) {
			str += "," + AMOUNT_FIELD.replace("#", "rpt");
		}
		return str.split(",");
	}

	/**
	 * Local amounts are grouped for every org type except VIRTUAL_M.
	 */
	private boolean isGroupByLocal() {
		return qpRpt.getOrgType() != OrgType.VIRTUAL_M;
	}

	private boolean isGroupByFor() {
		return qpRpt.getCurType() == CurType.FOREIGN || qpRpt.getCurType() == CurType.BASE;
	}

	private DataSet getVoucherSet(QFilter[] filters) {
		return VoucherQueryUtils.queryDataSet(getVoucherSel(), filters, null, -1);
	}

	private DataSet getInitBalSet(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", getInitBalSel(),
				filters, null);
	}

	private DataSet getBalLogSet(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log", getBalLogSel(),
				filters, null);
	}

	/**
	 * Restricts to orgs in both the filtered child set and getClosedInitOrgs, and to accounts
	 * whose pltype is not "0"; retainAll changes the set returned by getFilteredChildOrg in place.
	 */
	private QFilter[] getInitBalFilter() {
		ArrayList<QFilter> list = new ArrayList<>();
		Set<Long> childOrgIds = qpRpt.getFilteredChildOrg();
		childOrgIds.retainAll(qpRpt.getClosedInitOrgs());
		list.add(new QFilter("org", "in", childOrgIds));
		list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
		// Uses the masterids of the resolved account tree rather than the raw chosen set, so leaf
		// accounts found in setAccountParam are included.
		if (this.qpRpt.getMasterIdSet() != null) {
			list.add(new QFilter("account.masterid", "in", this.accMasterIdMap.keySet()));
		}
		list.add(new QFilter("account.pltype", "!=", "0"));

		// Currency is fixed only when both isSynCurrency and isAllCurrency are false.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
		}
		return list.toArray(new QFilter[0]);
	}

	/**
	 * Aliases match getVoucherSel so the same fetch function reads both: bookeddate is the current
	 * time, entrydc the constant 1, and each debit or credit is the year amount minus its
	 * year-profit part.
	 */
	private String getInitBalSel() {
		List<String> sels = new ArrayList<>();
		sels.add("account.masterid account");

		if (qpRpt.isQueryCurrency()) {
			sels.add("currency currencyid");
		}
		if (qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		if (qpRpt.isShowAssist()) {
			sels.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			sels.add("measureunit");
		}
		sels.add("now() bookeddate");
		sels.add("1 entrydc");
		sels.add("yeardebitlocal-yearprofitdebitlocal debitlocal");
		sels.add("yearcreditlocal-yearprofitcreditlocal creditlocal");
		if (qpRpt.isQueryCurrency()) {
			sels.add("yeardebitfor-yearprofitdebitfor debitfor");
			sels.add("yearcreditfor-yearprofitcreditfor creditfor");
		}
		if (qpRpt.isShowQty()) {
			sels.add("yeardebitqty-yearprofitdebitqty debitqty");
			sels.add("yearcreditqty-yearprofitcreditqty creditqty");
		}
		// orgid is still selected when report currency is shown without org columns, so each row
		// keeps its org.
		if (qpRpt.isShowRpt() && !qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		// List.toString gives "[a, b]"; stripping the brackets leaves the comma-separated select
		// list.
		return sels.toString().replace("[", "").replace("]", "");
	}

	/**
	 * Reads voucher entries together with header fields; the account column carries the account
	 * masterid.
	 */
	private String getVoucherSel() {
		List<String> sels = new ArrayList<>();
		sels.add("entries.account.masterid account");
		if (qpRpt.isQueryCurrency()) {
			sels.add("entries.currency currencyid");
		}
		if (qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		if (qpRpt.isShowAssist()) {
			sels.add("entries.assgrp assgrp");
		}
		if (qpRpt.isShowQty()) {
			sels.add("entries.measureunit measureunit");
		}
		sels.add("bookeddate");
		sels.add("entries.entrydc entrydc");
		sels.add("entries.debitlocal debitlocal");
		sels.add("entries.creditlocal creditlocal");
		if (qpRpt.isQueryCurrency()) {
			sels.add("entries.debitori debitfor");
			sels.add("entries.creditori creditfor");
		}
		if (qpRpt.isShowQty()) {
			// The same entry quantity appears under both the debitqty and creditqty aliases.
			sels.add("entries.quantity debitqty");
			sels.add("entries.quantity creditqty");
		}
		if (qpRpt.isShowRpt() && !qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		return sels.toString().replace("[", "").replace("]", "");
	}

	/**
	 * Takes closing vouchers (sourcetype "1") booked before the period begin date, from the start
	 * period on and no earlier than the first period of its year; both lower bounds apply, so the
	 * later one decides.
	 */
	private QFilter[] getPlVoucherFilter() {
		ArrayList<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
		list.add(new QFilter("period", ">=",
				GLUtil.getCurYearMinPeriod(this.qpRpt.getStartPeriod()).getPkValue()));
		list.add(new QFilter("period", ">=", this.qpRpt.getStartPeriod()));
		list.add(new QFilter("bookeddate", "<", this.qpRpt.getPeriodBeginDate()));
		list.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
		
		if (this.qpRpt.getMasterIdSet() != null) {
			list.add(new QFilter("entries.account.masterid", "in", this.accMasterIdMap.keySet()));
		}
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("entries.currency", "=", this.qpRpt.getCurrency()));
		}
		
		list.add(new QFilter("sourcetype", "=", "1"));
		return list.toArray(new QFilter[0]);
	}
	
	/**
	 * Reads vouchers booked from the period begin date to the end date, inclusive at both ends; a
	 * period bound is added only when its date maps to a period.
	 */
	private QFilter[] getVoucherFilter() {
		ArrayList<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
		
		DynamicObject beginPeriod = GLUtil.getPeriodByDate(qpRpt.getPeriodBeginDate(), qpRpt.getPeriodType());
        if (beginPeriod != null)
            list.add(new QFilter("period", ">=", beginPeriod.getLong("id")));
        
        DynamicObject endPeriod = GLUtil.getPeriodByDate(qpRpt.getPeriodEndDate(), qpRpt.getPeriodType());
        if (endPeriod != null)
            list.add(new QFilter("period", "<=", endPeriod.getLong("id")));
		list.add(new QFilter("bookeddate", ">=", this.qpRpt.getPeriodBeginDate()));
		list.add(new QFilter("bookeddate", "<=", this.qpRpt.getDateEnd()));
		list.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
		if (this.qpRpt.getMasterIdSet() != null) {
			list.add(new QFilter("entries.account.masterid", "in", this.accMasterIdMap.keySet()));
		}
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("entries.currency", "=", this.qpRpt.getCurrency()));
		}
		// When profit and loss is subtracted, closing vouchers are excluded here because
		// getPlVoucherFilter reads them separately, so no entry is counted twice.
		if (qpRpt.isSubstractPL()) {
			list.add(new QFilter("sourcetype", "!=", "1"));
		}
		return list.toArray(new QFilter[0]);
	}

	private DataSet getAcctBalance(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
				getBalanceSel(), filters, null);
	}

	/**
	 * Aliases and order mirror getBalLogSel, so both balance sources expose the same column names.
	 */
	private String getBalanceSel() {
		List<String> sels = new ArrayList<>();
		sels.add("account");
		if (qpRpt.isQueryCurrency()) {
			sels.add("currency currencyid");
		}
		if (qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		if (qpRpt.isShowAssist()) {
			sels.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			sels.add("measureunit");
		}
		sels.add("period");
		sels.add("beginlocal");
		sels.add("endlocal");
		if (qpRpt.isQueryCurrency()) {
			sels.add("beginfor");
			sels.add("endfor");
		}
		if (qpRpt.isShowQty()) {
			sels.add("beginqty");
			sels.add("endqty");
		}
		if (qpRpt.isShowRpt() && !qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		return sels.toString().replace("[", "").replace("]", "");
	}

	/**
	 * Balance-log rows hold movements, so beginlocal and endlocal both carry debit minus credit;
	 * debit 100 and credit 30 give 70 in both.
	 */
	private String getBalLogSel() {
		List<String> sels = new ArrayList<>();
		sels.add("account");
		if (qpRpt.isQueryCurrency()) {
			sels.add("currency currencyid");
		}
		if (qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		if (qpRpt.isShowAssist()) {
			sels.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			sels.add("measureunit");
		}
		sels.add("period");
		sels.add("debitlocal-creditlocal beginlocal");
		sels.add("debitlocal-creditlocal endlocal");
		if (qpRpt.isQueryCurrency()) {
			sels.add("debitfor-creditfor beginfor");
			sels.add("debitfor-creditfor endfor");
		}
		if (qpRpt.isShowQty()) {
			sels.add("debitqty-creditqty beginqty");
			sels.add("debitqty-creditqty endqty");
		}
		if (qpRpt.isShowRpt() && !qpRpt.isShowOrg()) {
			sels.add("org orgid");
		}
		return sels.toString().replace("[", "").replace("]", "");
	}

	/**
	 * Period balances from the first period of the year up to the report period, limited to rows
	 * whose endperiod is one PeriodUtil lists as after the report period for these orgs.
	 */
	private QFilter[] getBalanceFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
		list.add(new QFilter("endperiod", "in",
				PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getPeriodId(), qpRpt.getFilteredChildOrg().toArray(new Long[0]))));
		list.add(new QFilter("period", "<=", qpRpt.getPeriodId()));
		// Integer division then multiplication rounds periodId down to a multiple of
		// GLUtil.TYPE_PERIOD_L, used as the year's lower bound.
		list.add(new QFilter("period", ">=",
				qpRpt.getPeriodId() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
		if (this.qpRpt.getMasterIdSet() != null) {
			list.add(new QFilter("account", "in", this.accMasterIdMap.keySet()));
		}
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
		}
		return list.toArray(new QFilter[0]);
	}

	/**
	 * Same org, book, account table and period range as getBalanceFilters, but only log rows whose
	 * calculated flag is "0" and without the endperiod limit.
	 */
	private QFilter[] getBalanceLogFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
		list.add(new QFilter("period", "<=", qpRpt.getPeriodId()));
		list.add(new QFilter("period", ">=",
				qpRpt.getPeriodId() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
		list.add(new QFilter("calculated", "=", "0"));
		if (this.qpRpt.getMasterIdSet() != null) {
			list.add(new QFilter("account", "in", this.accMasterIdMap.keySet()));
		}
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
		}
		return list.toArray(new QFilter[0]);
	}

	/**
	 * Accounts are those valid on the end date of the end period and visible to getPorg; the
	 * queryOne result is read directly, so the end period must exist.
	 */
	private void setAccountParam() {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
				new QFilter("id", "=", qpRpt.getEndPeriod()).toArray());
		Date endDate = period.getDate("enddate");

		QFilter atFilter = new QFilter("startdate", "<=", endDate);
		atFilter.and(new QFilter("enddate", ">=", endDate));
		atFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", this.qpRpt.getPorg()));
		DataSet accDS = getAccountSet(getAccountFilter(atFilter));

		// When accounts were chosen, their numbers are passed to AccountUtils.getAllLeafAcct and
		// its data set replaces the selection.
		if (hasAccIdFilter()) {
			// 指定科目时，查询所有的末级科目
			Set<String> selAcctSet = new HashSet<>();
			for (Row row : accDS.copy()) {
				selAcctSet.add(row.getString("number"));
			}
			accDS = AccountUtils.getAllLeafAcct(selAcctSet, this.qpRpt.getEndPeriod(), this.qpRpt.getPorg(),this.qpRpt.getAccountTable());
		}

		setAccountMap(accDS);
	}

	/**
	 * Builds nodes in three passes: one node per row keyed by id, then masterid and number
	 * indexes, then parent links found by the parent number pnum; a parent outside the result set
	 * leaves the node with a null parent.
	 */
	private void setAccountMap(DataSet accDS) {
		// key = id
		this.accIdMap = new HashMap<>(10);
		// key = masterId
		this.accMasterIdMap = new HashMap<>(10);
		Map<String, TreeNode> numMap = new HashMap<>(10);
		for (Row row : accDS) {
			Long id = row.getLong("id");
			TreeNode node = new TreeNode(id);
			node.setMasterId(row.getLong("masterid"));
			node.setParentId(row.getLong("parent"));
			node.setPropValue("pnum", row.getString("pnum"));
			node.setPropValue("number", row.getString("number"));
			node.setPropValue("level", row.getInteger("level"));
			node.setPropValue("isleaf", row.getBoolean("isleaf"));
			node.setPropValue("dc", row.getString("dc"));
			node.setPropValue("isassist", row.getBoolean("isassist"));
			node.setPropValue("isqty", row.getBoolean("isqty"));
			this.accIdMap.put(id, node);
		}

		Map<Object, Boolean> hasAssistMap = new HashMap<>(10);
		Map<Object, Boolean> hasQtyMap = new HashMap<>(10);

		for (TreeNode node : this.accIdMap.values()) {
			hasAssistMap.put(node.getId(), (Boolean) node.getPropValue("isassist"));
			hasQtyMap.put(node.getId(), (Boolean) node.getPropValue("isqty"));
			numMap.put((String) node.getPropValue("number"), node);
			// For a repeated masterid or number the last node visited wins, following HashMap
			// iteration order.
			this.accMasterIdMap.put(node.getMasterId(), node);
		}

		// 重建字典树
		for (TreeNode node : this.accIdMap.values()) {
			TreeNode parentNode = numMap.get(node.getPropValue("pnum"));
			node.setParent(parentNode);
		}

		// 设置是否有辅助核算属性信息
		for (Map.Entry<Object, TreeNode> entry : this.accIdMap.entrySet()) {
			// isLeafHasAssist and isLeafHasQty copy the node's own isassist and isqty values.
			entry.getValue().setPropValue("isLeafHasAssist", hasAssistMap.get(entry.getKey()));
			entry.getValue().setPropValue("isLeafHasQty", hasQtyMap.get(entry.getKey()));
		}
	}

	/**
	 * Walks down level by level: queries the children of parentId under dateFilter, unions them
	 * into the result and recurses with their ids until a level returns no rows; ids are read from
	 * copy() so ds can still be unioned.
	 */
	private DataSet getAllLeafAcctDataSet(DataSet selAllAcctDS, Set<Long> parentId, QFilter dateFilter) {
		QFilter qFilter = new QFilter("parent", "in", parentId);
		qFilter.and(dateFilter);
		DataSet ds = getAccountSet(qFilter);

		DataSet copy = ds.copy();
		if (copy.hasNext()) {
			Set<Long> leafAccList = new HashSet<>();
			for (Row row : copy) {
				Long id = row.getLong("id");
				leafAccList.add(id);
			}
			selAllAcctDS = selAllAcctDS.union(ds);
			return getAllLeafAcctDataSet(selAllAcctDS, leafAccList, dateFilter);
		} else {
			return selAllAcctDS;
		}
	}

	private boolean hasAccIdFilter() {
		return this.qpRpt.getMasterIdSet() != null;
	}

	/**
	 * A null filter is passed on as a null filter array.
	 */
	private DataSet getAccountSet(QFilter filter) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account",
				"bd_accountview", SIMP_ACCT_SELECTOR, filter == null ? null : filter.toArray(), null);
	}

	/**
	 * Always limits to the report's account table plus the given filter, and to the chosen
	 * masterids when a set exists.
	 */
	private QFilter getAccountFilter(QFilter qFilter) {
		Set<Long> masterIdSet = this.qpRpt.getMasterIdSet();
		QFilter atFilter = new QFilter("accounttable", "=", this.qpRpt.getAccountTable());
		atFilter.and(qFilter);
		if (masterIdSet == null) {
			return atFilter;
		} else {
			return new QFilter("masterid", "in", masterIdSet).and(atFilter);
		}
	}

}
