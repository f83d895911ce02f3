/*
 * Builds an account balance report by pulling rows from every registered selector in parallel,
 * rewriting each row's account to one shown in the report and summing it into the shared sum
 * schemas. After all tasks finish, raw leaf and parent rows are netted, filtered and rolled into
 * the leaf, parent, dimension and total schemas, then merged, sorted and built into one DataSet.
 * That DataSet is padded with accounts that have no data, joined to account columns, unioned with
 * the total rows and given local currency columns. Selectors must be added before finish runs, and
 * the sum schema maps are shared by all worker threads.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

public abstract class AbstractCollector implements ICollector {

	private static final Log logger = LogFactory.getLog(AbstractCollector.class);
	
	private static final int PARALLELISM = 4;

	/**
	 * Keyed by worker thread name, so each thread keeps only its latest error; finish reports one
	 * value from this map.
	 */
	private Map<String, String> errorMap = new HashMap<String, String>();

	private IReportQuery reportQuery;
	private SumSchema sumSchema;
	private QueryParamRpt qpRpt;
	private OutPutIndex fieldIndex;
	/**
	 * Position of the account column in every data row; collect replaces the master ID held there
	 * with an account ID.
	 */
	private int accountIndex;

	private List<ISelector> selectors;

	/**
	 * Schema, query parameters and column indexes are read from the query once here, so the query
	 * must be fully set up before construction.
	 */
	public AbstractCollector(IReportQuery reportQuery) {

		this.reportQuery = reportQuery;
		this.sumSchema = reportQuery.getSumSchema();
		this.qpRpt = reportQuery.getQueryParam();
		this.fieldIndex = reportQuery.getOutPutIndex();
		this.accountIndex = fieldIndex.getAccountIndex();

		selectors = new ArrayList<>();
	}

	public void addSelector(ISelector selector) {
		selectors.add(selector);
	}

	/**
	 * Changes data in place. A master ID found directly in masterIdMap goes down the raw leaf
	 * path; otherwise the account tree is climbed to find an account the report shows.
	 */
	public void collect(Object[] data) {

		// 按主数据ID查找科目，找不到时向上查找父级科目（最多15次）
		TreeNode account = (TreeNode) reportQuery.getMasterIdMap().get(data[accountIndex]);
		if (account != null) {

			data[accountIndex] = ((TreeNode) reportQuery.getMasterIdMap().get(data[accountIndex])).getId();

			outPutRawData(data);

		} else {

			account = reportQuery.getAllMasterIdMap().get(data[accountIndex]);
			int i = 0;
			// Stops at the first ancestor whose number is in accNumIdMap. For example, a level-4
			// account missing from the report whose level-2 ancestor is present resolves after two
			// steps.
			while (account != null && reportQuery.getAccNumIdMap().get(account.getPropValue("number")) == null) {
				account = reportQuery.getAllMasterIdMap().get(account.getId()).getParent();
				i++;
				// After 15 steps the row is dropped without being output.
				if (i >= 15) {
					logger.info("foreach 15 time still not found, force quit");
					return;
				}
			}

			if (account == null) {
				logger.info("masterid " + data[accountIndex] + "not found!");
				return;
			}
			// When idMap lacks this node's ID, the node with the same number from accNumIdMap is
			// used, so the ID written back is one idMap can resolve later.
			if (reportQuery.getIdMap().get(account.getId()) == null) {
				account = reportQuery.getAccNumIdMap().get(account.getPropValue("number"));
			}
			data[accountIndex] = account.getId();

			boolean isLeaf = account.getPropValue("isleaf");
			// For a non-leaf target the assist group value is cleared, so rows that differ only by
			// assist group sum into one parent row.
			if (!isLeaf && fieldIndex.getAssgrpIndex() != -1) {
				data[fieldIndex.getAssgrpIndex()] = null;
			}

			if (isLeaf) {
				outPutRawData(data);
			} else {
				outPutParentRawData(data, account);
			}
		}

	}

	/**
	 * Starts one pool task per split filter array. The latch starts at the total split count and
	 * each task counts down in finally, so await returns only after every task has ended, whether
	 * it succeeded or failed.
	 */
	public DataSet finish() {

		List<Tuple2<ISelector, List<QFilter[]>>> selToQFilterList = new ArrayList<Tuple2<ISelector, List<QFilter[]>>>(8);
		int cnt = 0;
		// Each selector's filter on its split field is cut into chunks of this size, default 5,
		// and each chunk becomes one query task.
		int splitSize = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.accbalance.org.splitsize", "5"));
		for (ISelector selector : selectors) {
			QFilter[] qFilters = selector.getQFilters();
			List<QFilter[]> splitQFilters = RptUtil.splitQFilterByFixedSize(qFilters, selector.getSplitField(), splitSize);
			cnt += splitQFilters.size();
			selToQFilterList.add(new Tuple2<ISelector, List<QFilter[]>>(selector, splitQFilters));
		}
		// One builder is shared by all tasks; it is appended to during in-loop flushes and again
		// after await.
		DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(reportQuery.getRowMeta());

		final CountDownLatch cdl = new CountDownLatch(cnt);
		for (Tuple2<ISelector, List<QFilter[]>> tuple : selToQFilterList) {
			List<QFilter[]> splitQFilters = tuple.t2;
			for (QFilter[] splitQFilter : splitQFilters) {
				GLThreadService.submit("accountBalanceReport", () -> {
					try {
						ISelector selector = tuple.t1;

						OutPutFunction opFunction = selector.getOutPutFunction();

						try (DataSet dataSet = selector.getDataSet(splitQFilter)) {
							for (Row row : dataSet) {
								opFunction.output(row, this);
								// Only for this entity, once any of the five schema maps reaches 1
								// << 18 = 262,144 entries, the data so far is summed, appended to
								// the builder and cleared to bound memory.
								if ("gl_rpt_accbalance_qing".equals(qpRpt.getEntityId())) {
									// 缓存数据量达到上限时先输出到结果并清空缓存
									if(sumSchema.getLeafDataSchema().getData().size() >= 1 << 18
										|| sumSchema.getParentDataSchema().getData().size() >= 1 << 18
										|| sumSchema.getRawLeafDataSchema().getData().size() >= 1 << 18
										|| sumSchema.getRawParentDataSchema().getData().size() >= 1 << 18
										|| sumSchema.getTotalDataSchema().getData().size() >= 1 << 18) {
										// Locking sumSchema makes concurrent flushes run one at a
										// time.
										synchronized(sumSchema) {
											List<Object[]> data = getData();
											data.forEach(e->builder.append(e));
											sumSchema.getLeafDataSchema().getData().clear();
											sumSchema.getParentDataSchema().getData().clear();
											sumSchema.getRawLeafDataSchema().getData().clear();
											sumSchema.getRawParentDataSchema().getData().clear();
											sumSchema.getTotalDataSchema().getData().clear();
										}
									}
								}
							}
						}
					} catch (Exception e) {
						String error = GLUtil.printError(e);
						logger.error("AbstractCollector calculate error：" + error, e);
						errorMap.put(Thread.currentThread().getName(), error);
					} finally {
						cdl.countDown();
					}
				});
			}
		}

		try {
			// The interrupt flag is restored before the exception is rethrown.
			cdl.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new BOSException(ex);
		}

		// A failure in any chunk fails the whole report.
		if (errorMap.size() > 0) {
			String errorInfo = errorMap.values().iterator().next();
			throw new KDBizException(ResManager.loadKDString("report query error：", "AbstractCollector_0", "fi-gl-report", new Object[0]) + errorInfo);
		}

		// Final pass over whatever the in-loop flushes left in the schemas.
		List<Object[]> data = getData();

		data.forEach(e -> builder.append(e));
		DataSet build = builder.build();

		DataSet result = execute(build);

		return result;
	}

	/**
	 * sumUpData first drains the raw maps into the leaf, parent, dimension and total schemas. The
	 * leaf and parent schema chains are then merged by GroupKey, with duplicate keys summed, and
	 * every merged row is netted and sorted.
	 */
	private List<Object[]> getData() {
		// 对所有的散裂数据进行汇总
		sumUpData();

		Map<GroupKey, Object[]> allData = new HashMap<GroupKey, Object[]>();

		// 合并明细科目数据
		putAll(allData, sumSchema.getLeafDataSchema());

		// 合并父级科目数据
		putAll(allData, sumSchema.getParentDataSchema());

		// 借贷方余额相抵，按科目方向或余额正负决定余额方向
		for (Iterator<Entry<GroupKey, Object[]>> leafIter = allData.entrySet().iterator(); leafIter.hasNext();) {
			Object[] value = leafIter.next().getValue();
			mergeBalanceAmount(value);
		}

		List<Object[]> sort = sort(allData);

		return sort;
	}

	/**
	 * Order matters: accounts without data are added before the account join, so they also get
	 * number and name columns. Total rows get their account columns separately.
	 */
	private DataSet execute(DataSet subTotal) {
		subTotal = getAllAccount(subTotal);
		// 添加科目信息
		subTotal = addAccountInfo(subTotal, false);

		DataSet total = Algo.create(this.getClass().getName())
				.createDataSet(sumSchema.getTotalDataSchema().getData().values().iterator(), reportQuery.getRowMeta());
		DataSet result = subTotal.union(addAccountInfo(total, true));
		return addCurLocal(result);
	}

	/**
	 * Any zero-suppression, leaf-only or hide-unused flag returns the rows unchanged. Otherwise a
	 * full join against the chart's accounts gives every account without data a row.
	 */
	private DataSet getAllAccount(DataSet result) {
		if (qpRpt.isNoZeroAmount() || qpRpt.isNoZeroBalance() || qpRpt.isNoZeroYearBal() || qpRpt.isShowLeafAccount() || qpRpt.isHideUnused()) {
			return result;
		}
		long porg = qpRpt.getPorg();
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", porg);
		QFilter accFilter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
		if (qpRpt.isShowLeafAccount()) {
			accFilter.and(new QFilter("isleaf", "=", true));
		} else {
			accFilter.and(new QFilter("level", "<=", qpRpt.getAccountLevel()));
		}
		if (qpRpt.getAccountList() != null) {
			accFilter.and(new QFilter("id", "in", reportQuery.getIdMap().keySet()));
		}

		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
		// Together these keep accounts in force on the end date of the query's end period:
		// startdate on or before it and enddate on or after it.
		QFilter startDate = new QFilter("startdate", "<=", period.getDate("enddate"));
		QFilter endDate = new QFilter("enddate", ">=", period.getDate("enddate"));
		
		// Without an organization base-data filter no padding is done.
		if (orgFilter != null) {
			DataSet accountSet = QueryServiceHelper.queryDataSet(getClass().getName() + "." + "account", "bd_accountview", "id accmid",
					new QFilter[] { orgFilter, accFilter, startDate, endDate }, null);
			DataSet finish = result.fullJoin(accountSet).on("account", "accmid").select(reportQuery.getRowMeta().getFieldNames(), new String[] { "accmid" })
					.finish();
			List<String> sel = new ArrayList<String>();
			for (String fieldName : reportQuery.getRowMeta().getFieldNames()) {
				if ("account".equalsIgnoreCase(fieldName)) {
					// Rows that come only from the account side of the full join have a null
					// account, so it is filled from accmid.
					sel.add("case account when null then accmid else account end as account");
				} else {
					sel.add(fieldName);
				}
			}

			result = finish.select(sel.toArray(new String[0]));

			// When periods are shown, accounts absent from the result after the right join are
			// crossed with every period between the start and end period IDs, giving one filler
			// row per period.
			if (qpRpt.isShowPeriod()) {
				QFilter type = new QFilter("periodtype", "=", qpRpt.getPeriodType());
				QFilter start = new QFilter("id", "<=", qpRpt.getEndPeriod());
				QFilter end = new QFilter("id", ">=", qpRpt.getStartPeriod());
				DataSet periodSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id", new QFilter[] { type, start, end }, null);
				// 无数据的科目与期间交叉补齐
				DataSet filter = result.join(accountSet,JoinType.RIGHT).on("account", "accmid").select(reportQuery.getRowMeta().getFieldNames(), new String[] { "accmid" })
						.finish().filter("account is null");
				DataSet finish1 = filter.join(periodSet, JoinType.CROSS).select(filter.getRowMeta().getFieldNames(), new String[] {"id"}).finish();
				List<String> nullAccSel = new ArrayList<String>();
				for (String fieldName : reportQuery.getRowMeta().getFieldNames()) {
					if ("account".equalsIgnoreCase(fieldName)) {
						nullAccSel.add("case account when null then accmid else account end as account");
					} else if ("period".equalsIgnoreCase(fieldName)) {
						nullAccSel.add("case period when null then id else account end as period");
					} else if (!"id".equalsIgnoreCase(fieldName)) {
						nullAccSel.add(fieldName);
					}
				}
				DataSet select = finish1.select(nullAccSel.toArray(new String[0]));
				
				result = result.union(select);
			}	
		}
		return result;
	}

	/**
	 * Local currency is added per org by the query parameters. When a report currency is shown,
	 * its ID is added as a constant expression in column currencyrptid.
	 */
	private DataSet addCurLocal(DataSet finish) {
		// 加入本位币
		finish = qpRpt.addCurLocal("org", finish);
		// 本位币报告
		if (qpRpt.isShowRpt()) {
			finish = finish.addField("" + qpRpt.getCurRpt(), "currencyrptid");
		}
		return finish;
	}

	/**
	 * 原始数据输出
	 */
	private void outPutRawData(Object[] value) {

		if (!qpRpt.isShowLeafAccount() && !filterAccountLevel(value)) {
			TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
			if (node == null) {
				throw new KDBizException("account masterid not exist：" + value[accountIndex]);
			}
			outPutParentRawData(value, node.getParent());
		} else {

			Object[] val = sumSchema.getRawLeafDataSchema().outPutData(value);

			// outPutData returns the row the value was summed into, never null here, so the
			// dimension, parent and total rows are fed later from the summed raw rows (sumUpData).
			if (val == null) { // 如果不求和，才需要逐条输出到报表
				outPutDimData(sumSchema.getLeafDataSchema().getParent(), value);
				outPutParentData(value);
				outPutTotalData(value);
			}
		}
	}

	/**
	 * Climbs from parentNode until it reaches a level within the display level, then stores a copy
	 * of the row under that ancestor in the raw parent schema. For example, with display level 2
	 * and a row on a level-4 account, the level-3 parent is skipped and the level-2 grandparent
	 * receives the row. A null parent drops the row.
	 */
	private void outPutParentRawData(Object[] value, TreeNode parentNode) {

		if (parentNode == null) {
			return;
		}

		if ((Integer) parentNode.getPropValue("level") <= qpRpt.getAccountLevel()) {

			Object[] parentValue = getParentValue(value, parentNode);

			Object[] val = sumSchema.getRawParentDataSchema().outPutData(parentValue);

			if (val == null) { // 如果不求和，才需要逐条输出到报表
				outPutDimData(sumSchema.getParentDataSchema().getParent(), value);
				outPutParentData(parentValue);
				outPutTotalData(parentValue);
			}
		} else {
			outPutParentRawData(getParentValue(value, parentNode), parentNode.getParent());
		}
	}

	/**
	 * Cloning leaves the caller's row unchanged; the copy differs only in the account column.
	 */
	private Object[] getParentValue(Object[] value, TreeNode parentNode) {
		Object[] parentValue = value.clone();
		parentValue[accountIndex] = parentNode.getId();
		return parentValue;
	}

	/**
	 * Used by sumUpData for netted raw leaf rows: one row feeds the leaf schema and its
	 * dimensions, every displayed ancestor, and the total.
	 */
	private void outPutData(Object[] value) {
		outPutLeafData(value);
		outPutParentData(value);
		outPutTotalData(value);
	}

	/**
	 * 维度数据输出
	 */
	private void outPutDimData(DataSchema schema, Object[] value) {
		if (schema == null || qpRpt.isOnlyShowDetailData()) {
			return;
		}

		schema.outPutData(value);
		outPutDimData(schema.getParent(), value);
	}

	/**
	 * 明细科目数据
	 */
	private void outPutLeafData(Object[] value) {
		if (qpRpt.isShowLeafAccount() || filterAccountLevel(value)) {
			sumSchema.getLeafDataSchema().outPutData(value, x -> filterAssistAndQty(value), true);
			outPutDimData(sumSchema.getLeafDataSchema().getParent(), value);
		}
	}

	/**
	 * 父级科目数据
	 */
	private void outPutParentData(Object[] value) {
		if (!qpRpt.isShowLeafAccount()) {
			outPutParentDataHelper(value, reportQuery.getIdMap().get(value[accountIndex]).getParent());
		}
	}

	/**
	 * 合计行
	 */
	private void outPutTotalData(Object[] value) {
		if (qpRpt.isOnlyShowDetailData()) {
			return;
		}
		DataSchema totalDataSchema = sumSchema.getTotalDataSchema();
		if (totalDataSchema != null) {
			totalDataSchema.outPutData(value);
		}

	}

	/**
	 * Walks every ancestor up to the root. Each ancestor within the display level gets its own
	 * copy of the row, while deeper ancestors are skipped but the walk continues. sumUpData calls
	 * this with the row's own node, because raw parent rows already carry the ancestor's ID.
	 */
	private void outPutParentDataHelper(Object[] value, TreeNode parentNode) {
		if (parentNode == null) {
			return;
		}

		if (filterAccountLevel(parentNode)) {
			Object[] parentValue = getParentValue(value, parentNode);

			DataSchema parentDataSchema = sumSchema.getParentDataSchema();
			parentDataSchema.outPutData(parentValue, x -> filterQty(value), !qpRpt.isShowQty());

			outPutDimData(parentDataSchema.getParent(), parentValue);
		}

		outPutParentDataHelper(value, parentNode.getParent());
	}

	/**
	 * 根据展示层次判断是否输出（通用）
	 */
	private boolean filterAccountLevel(Object[] value) {
		TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
		if(node == null){
			logger.error("account masterid not exist: " + value[accountIndex]);
			throw new KDBizException("account masterid not exist: " + value[accountIndex]);
		}
		return ((Integer) node.getPropValue("level")) <= qpRpt.getAccountLevel();
	}

	private boolean filterAccountLevel(TreeNode node) {
		return ((Integer) node.getPropValue("level")) <= qpRpt.getAccountLevel();
	}

	/**
	 * Recurses through the schema's parent chain. The first value for a key is stored as the same
	 * array, and later values for that key are combined with the schema's sum.
	 */
	private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
		if (dataSchema == null) {
			return;
		}

		Map<GroupKey, Object[]> schemaData = dataSchema.getData();

		for (Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
			data.compute(groupKeyEntry.getKey(), (k, v) -> {
				if (v == null) {
					return groupKeyEntry.getValue();
				} else {
					return dataSchema.sum(v, groupKeyEntry.getValue());
				}
			});
		}

		putAll(data, dataSchema.getParent());
	}

	/**
	 * Ascending by the first group-key ID, which is read as an Integer.
	 */
	private List<Object[]> sort(Map<GroupKey, Object[]> data) {
		return data.entrySet().stream().sorted((e1, e2) -> {
			Object[] k1 = e1.getKey().getIds();
			Object[] k2 = e2.getKey().getIds();
			return (Integer) k1[0] - (Integer) k2[0];
		}).map(Entry::getValue).collect(Collectors.toList());
	}

	/**
	 * Each raw entry is removed after it is processed, so a later flush cannot count it twice. Raw
	 * parent rows are rolled up starting from their own account node and also added to the total.
	 */
	private void sumUpData() {
		// 明细科目原始数据
		for (Iterator<Entry<GroupKey, Object[]>> leafIter = sumSchema.getRawLeafDataSchema().getData().entrySet().iterator(); leafIter.hasNext();) {
			Object[] value = leafIter.next().getValue();

			mergeBalanceAmount(value);

			if (filterRawData(value)) {
				outPutData(value);
			}
			leafIter.remove();
		}

		// 父级科目原始数据
		for (Iterator<Entry<GroupKey, Object[]>> parentIter = sumSchema.getRawParentDataSchema().getData().entrySet().iterator(); parentIter.hasNext();) {
			Object[] value = parentIter.next().getValue();

			mergeBalanceAmount(value);

			if (filterRawData(value)) {
				outPutParentDataHelper(value, reportQuery.getIdMap().get(value[accountIndex]));
				outPutTotalData(value);
			}
			parentIter.remove();
		}
	}

	/**
	 * Enabled checks are ORed: a row stays if any enabled check finds a non-zero value, and with
	 * no flags set every row stays. A row with no positive count, no non-zero year balance and no
	 * non-zero end balance is always dropped; for example, with all flags off, an all-zero row
	 * returns false.
	 */
	private boolean filterRawData(Object[] value) {
		boolean result = false;

		boolean noFilter = true; // 是否过滤为零

		if (qpRpt.isNoZeroAmount()) {
			result = filterAmount(value);
			noFilter = false;
		}

		if (qpRpt.isNoZeroBalance()) {
			result = result || filterBalance(value);
			noFilter = false;
		}

		if (qpRpt.isNoZeroYearBal()) {
			result = result || filterYearBal(value);
			noFilter = false;
		}

		// 发生笔数、期末余额、年初余额均为零时不输出
		if (isDifYearAndZero(value)) {
			result = false;
			noFilter = false;
		}

		return result || noFilter;
	}

	private boolean isDifYearAndZero(Object[] value) {
		boolean hasCount = filterAmount(value);
		boolean hasYearBal = filterYearBal(value);
		boolean hasBal = filterBalance(value);
		return !hasCount && !hasYearBal && !hasBal;
	}

	/**
	 * When full names are shown, fullname is aliased to name, so later code reads name either way;
	 * the second select fixes the column set and order.
	 */
	private DataSet getSelAllAcctSet() {
		boolean isShowAccountFullName = qpRpt.isShowAccountFullName();
		String selectFields = String.format("id,number,%s name,dc,level,isleaf", isShowAccountFullName ? "fullname" : "name");

		// 按科目ID过滤，无科目ID时按科目表过滤
		QFilter filter;
		if (reportQuery.getIdMap() == null) {
			filter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
		} else {
			filter = new QFilter("id", "in", reportQuery.getIdMap().keySet());
		}
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", selectFields, new QFilter[] { filter }, null);
		selectFields = "id,number,name,dc,level,isleaf";
		ds = ds.select(selectFields);
		return ds;
	}

	/**
	 * Returns true unless assist or quantity display is on and the account lacks the matching leaf
	 * assist or quantity flag; with both on, either flag is enough.
	 */
	private boolean filterAssistAndQty(Object[] value) {
		if (qpRpt.isOnlyShowDetailData()) {
			return true;
		}
		if (qpRpt.isShowComassist()) {
			return true;
		}

		if (!qpRpt.isShowAssist() && !qpRpt.isShowQty()) {
			return true;
		}

		TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);

		if (qpRpt.isShowAssist() && qpRpt.isShowQty()) {
			return (Boolean) node.getPropValue("isLeafHasAssist") || (Boolean) node.getPropValue("isLeafHasQty");
		} else if (qpRpt.isShowAssist()) {
			return node.getPropValue("isLeafHasAssist");
		} else {
			return node.getPropValue("isLeafHasQty");
		}
	}

	/**
	 * Only quantity display narrows parent output, to accounts whose isLeafHasQty is set.
	 */
	private Boolean filterQty(Object[] value) {
		if (qpRpt.isOnlyShowDetailData()) {
			return true;
		}
		if (qpRpt.isShowQty()) {
			TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
			return node.getPropValue("isLeafHasQty");
		}
		return true;
	}

	/**
	 * Total rows get null account columns and the localized total name as a quoted literal. Other
	 * rows are left-joined to the account set, keeping all their columns plus five account
	 * columns. Sorting is by number, then by currency, org, assgrp and measureunit when each is
	 * shown.
	 */
	private DataSet addAccountInfo(DataSet ds, boolean isTotal) {
		DataSet finish;

		if (isTotal) {
			finish = ds.addNullField("number").addField("'" + getTotalName() + "'", "name").addNullField("dc", "level", "isleaf");
		} else {
			DataSet selAllAcctSet = getSelAllAcctSet();
			finish = ds.join(selAllAcctSet, JoinType.LEFT).on("account", "id").select(GLUtil.getDataSetCols(ds).toArray(new String[] {}),
					new String[] { "number", "name", "dc", "level", "isleaf" }).finish();
		}
		List<String> orderList = new ArrayList<String>();
		orderList.add("number");
		if (qpRpt.isShowCurrency()) {
			orderList.add("currency");
		}
		if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
			orderList.add("org");
		}
		if (qpRpt.isShowAssist()) {
			orderList.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			orderList.add("measureunit");
		}

		finish = finish.orderBy(orderList.toArray(new String[] {}));

		return finish;
	}

	private static String getTotalName() {
		return ResManager.loadKDString("合计", "AbstractCollector_1", "fi-gl-report", new Object[0]);
	}

	/**
	 * True if any year-balance column holds a non-zero value; null counts as zero.
	 */
	private boolean filterYearBal(Object[] value) {
		for (Integer endIndex : fieldIndex.getYearIndexes()) {
			Object val = value[endIndex];
			if (val == null || ((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * True if any end-balance column holds a non-zero value; null counts as zero.
	 */
	private boolean filterBalance(Object[] value) {
		for (Integer endIndex : fieldIndex.getEndIndexes()) {
			Object val = value[endIndex];
			if (val == null || ((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * True if any count column holds a positive Integer; null or zero counts as none.
	 */
	private boolean filterAmount(Object[] value) {
		for (Integer countIndex : fieldIndex.getCountIndexes()) {
			Object val = value[countIndex];
			if (val == null || ((Integer) val) <= 0) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Debit and credit index lists are paired by position. With direction display on and an
	 * account direction of "1", debit keeps debit minus credit even when negative and credit
	 * becomes zero: debit 100 and credit 30 give 70 and 0, while credit 130 gives -30 and 0. Other
	 * directions are mirrored onto credit. Otherwise the sign decides: 100 against 130 gives debit
	 * 0 and credit 30.
	 */
	private void mergeBalanceAmount(Object[] value) {
		if (qpRpt.isShowDataByDC()) {
			TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
			String dc = node.getPropValue("dc");
			String accDc = dc != null ? dc : (String) node.getPropValue("dc");
			for (int i = 0; i < fieldIndex.getDebitBalanceIndexes().size(); i++) {
				Integer debitIndex = fieldIndex.getDebitBalanceIndexes().get(i);
				Integer creditIndex = fieldIndex.getCreditBalanceIndexes().get(i);
				if ("1".equals(accDc)) {
					value[debitIndex] = RptUtil.subtract(value[debitIndex], value[creditIndex]);
					value[creditIndex] = BigDecimal.ZERO;
				} else {
					value[creditIndex] = RptUtil.subtract(value[creditIndex], value[debitIndex]);
					value[debitIndex] = BigDecimal.ZERO;
				}
			}
		} else {
			for (int i = 0; i < fieldIndex.getDebitBalanceIndexes().size(); i++) {
				Integer debitIndex = fieldIndex.getDebitBalanceIndexes().get(i);
				Integer creditIndex = fieldIndex.getCreditBalanceIndexes().get(i);

				Object val = RptUtil.subtract(value[debitIndex], value[creditIndex]);
				// When the subtraction yields null, the pair is left as it was.
				if (val != null) {
					BigDecimal valB = (BigDecimal) val;
					if (valB.compareTo(BigDecimal.ZERO) >= 0) {
						value[debitIndex] = valB;
						value[creditIndex] = BigDecimal.ZERO;
					} else {
						value[debitIndex] = BigDecimal.ZERO;
						value[creditIndex] = valB.negate();
					}
				}
			}
		}
	}
}
