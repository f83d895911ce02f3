/*
 * Builds the subledger report's rows: detail entry rows, opening balances, and daily, period and
 * year totals, merged into one sorted DataSet with running balances. initBeginValue runs the
 * balance selectors, seeds period and year rows for every period in the range and builds
 * periodTreeMap, which links each (period, group) key to the next period. It must run before
 * collect, because collect reads that map. finish hands each registered selector's rows to its
 * OutPutFunction together with this collector. collect keeps detail rows up to voucherLimit, emits
 * daily sums, and pushes each row into the period and year totals from its own period forward;
 * when opposite accounts are shown, rows are buffered per voucher in vouMap and expanded into one
 * row per opposite entry. finish then merges the schema totals with the details, sorts them,
 * accumulates balances and adds currency columns.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.auxi.AuxSubLedgerCollector;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class SubLedgerCollector implements ICollector {

	private static final Log logger = LogFactory.getLog(SubLedgerCollector.class);

	/**
	 * 明细数据，除期初、期间、年合计行外的数据
	 */
	private List<Object[]> leafDataList;

	/**
	 * Owns the begin, daily, period and year schemas that total rows are written into. It is cast
	 * from the constructor argument, so any other IReportQuery type throws ClassCastException.
	 */
	private SubLedgerReportQuery reportQuery;

	/**
	 * Column positions inside a row array; every Object[] handled here is read and written through
	 * these indexes.
	 */
	private SubLedgerOutPutIndex opIndex;

	private List<ISelector> selectors;

	private QueryParamRpt qpRpt;

	/**
	 * Built by initBeginValue and keyed by period plus group columns; each node's parent id is the
	 * next period in the query range. It is null until initBeginValue runs.
	 */
	private Map<GroupKey,TreeNode> periodTreeMap;

	/**
	 * Day-level formatter used to drop the time part of book dates; SimpleDateFormat is not
	 * thread-safe, so one collector must not be driven from several threads.
	 */
	private DateFormat dFormat;
	/**
	 * Book-date text put on period and year total rows; if that column is an order key, "z"
	 * compares after any digit-led date text and the begin rows' empty string compares before it.
	 */
	private static final String DATE_STR = "z";
	/**
	 * Maximum number of in-range entries kept as detail rows; later entries still feed the daily,
	 * period and year totals.
	 */
	private int voucherLimit;
	/**
	 * Counts every entry that is not turned into an opening-balance row, including entries past
	 * the limit.
	 */
	private int voucherCurIndex = 0;

	/**
	 * Buffers detail rows by voucher id while opposite accounts are shown; handleOpAccount flushes
	 * it once it holds more than 1000 vouchers, and finish flushes the rest.
	 */
	private Map<Long, VoucherEntity> vouMap;

	public SubLedgerCollector(IReportQuery reportQuery) {
		// The aux subclass reads its own property, default 100000, against 101000 for the plain
		// subledger; a non-numeric property value throws NumberFormatException here.
		if(this instanceof AuxSubLedgerCollector) {
			voucherLimit = Integer.parseInt(
					AppHelper.getSystemProperty("fi.gl.report.auxsubledger.voucherlimit",
							"100000"));
		} else {
			voucherLimit = Integer.parseInt(
					AppHelper.getSystemProperty("fi.gl.report.subledger.voucherlimit",
					"101000"));
		}
		vouMap = new HashMap<>();
		this.reportQuery = (SubLedgerReportQuery) reportQuery;
		this.selectors = new ArrayList<>();
		this.leafDataList = new ArrayList<>();
		this.opIndex = this.reportQuery.getOutPutIndex();
		this.qpRpt = this.reportQuery.getQueryParam();
		dFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	@Override
	public void collect(Object[] data) {
		// Search type 2 filters by book date: rows before the start date become opening-balance
		// rows and rows after the end date are dropped; other search types keep every row.
		int searchType = qpRpt.getSearchType();
		boolean needSumDaily = true;
		if (searchType == 2) {
			// 如果是按日期范围，非函数来源的数据，业务日期超过QPRPT的日期范围，不查询
			Date bookedate = (Date) data[this.opIndex.getBookDateIndex()];
			try {
				// Formatting and then parsing truncates the book date to midnight, so an entry
				// timed 15:30 on the start date is not treated as before the start date.
				bookedate = dFormat.parse(dFormat.format(bookedate));
			} catch(ParseException e) {
				data[this.opIndex.getBookDateIndex()] = null;
			}
			Date startDate = qpRpt.getStartDate();
			Date endDate = qpRpt.getEndDate();
			if (bookedate.before(startDate)) {
				// 业务日期在开始日期之前，即为期初余额,不做合计
				Object[] beginData = copyData(data);
				int[] debIndex = this.opIndex.getDebitIndexes();
				for (int i : debIndex) {
					beginData[i] = new BigDecimal(0);
				}
				int[] creIndex = this.opIndex.getCreditIndexes();
				for (int i : creIndex) {
					beginData[i] = new BigDecimal(0);
				}
				beginData[opIndex.getPeriodIndex()] = 0L;
				beginData[opIndex.getRowTypeIndex()] = "1";
				beginData[opIndex.getRowIndex()] = "1";
				beginData[opIndex.getBookDateStrIndex()] = "";
				if (this instanceof AuxSubLedgerCollector) {
					reportQuery.getBeginPeriodSchema().outPutData(beginData, AuxSubLedgerCollector.getConstantLimitDataBalance());
				} else {
					this.reportQuery.getBeginPeriodSchema().outPutData(beginData);
				}
				// Setting this to false also means the row is not counted against voucherLimit,
				// gets no detail or daily row, and carries zero debit and credit into the period
				// and year totals.
				needSumDaily = false;
			}else if (bookedate.after(endDate)) {
				return;
			}
		}
		boolean isSumYear = true;
		// 函数来源的数据不计入日合计
		if(needSumDaily){
			// The counter rises even past the limit; with a limit of 3, the 4th and later entries
			// are counted but not kept as detail rows.
			voucherCurIndex++;
		}
		if(voucherCurIndex <= voucherLimit){
			if (needSumDaily) {
				// With opposite accounts shown, the row is buffered and later replaced by one row
				// per opposite entry instead of being kept as it is.
				if(qpRpt.isShowOpAccount()){
					handleOpAccount(data);
				}else{
					this.leafDataList.add(data);
				}
			}
		}

		// 日合计
		if (qpRpt.isShowDailySum()) {
			if (needSumDaily) { // 函数来源的数据不计入日合计
				// Row type 3 marks a daily sum. Its book date is re-parsed from the date string so
				// it carries no time part, and createDataSet later overwrites its end balance with
				// the end balance of the row sorted just before it.
				Object[] dailyData = copyData(data);
				dailyData[opIndex.getRowTypeIndex()] = "3";
				dailyData[opIndex.getRowIndex()] = "2";
				String dateStr = (String) dailyData[this.opIndex.getBookDateStrIndex()];
				try {
					Date parse = dFormat.parse(dateStr);
					dailyData[this.opIndex.getBookDateIndex()] = parse;
				} catch (ParseException e) {
					dailyData[this.opIndex.getBookDateIndex()] = null;
				}
				if (this instanceof AuxSubLedgerCollector) {
					reportQuery.getDailySchema().outPutData(dailyData, AuxSubLedgerCollector.getConstantLimitDataBalance());
				} else {
					this.reportQuery.getDailySchema().outPutData(dailyData);
				}
			}
		}
		// Both totals start at the row's own period and walk forward through periodTreeMap by
		// parent id.
		outPutPeriodData(data, (Long) data[this.opIndex.getPeriodIndex()], needSumDaily);
		outPutYearData(data, (Long) data[this.opIndex.getPeriodIndex()], needSumDaily, isSumYear);
	}

	/**
	 * Once more than 1000 vouchers are buffered, a row from a voucher not yet in the buffer
	 * flushes the buffer first. Rows of one voucher that arrive together are therefore expanded in
	 * the same batch.
	 */
	private void handleOpAccount(Object[] data) {
		long vouId = (long) data[opIndex.getVouIdIndex()];
		if(vouMap.size() > 1000 && !vouMap.containsKey(vouId)){
			_handleOpAccount(vouMap);
			vouMap.clear();
			collectEntry(data);
		}else{
			collectEntry(data);
		}

	}

	private void collectEntry(Object[] data) {
		long vouId = (long) data[opIndex.getVouIdIndex()];
		long accId = (long) data[opIndex.getAccountIndex()];
		// The casts require Long values in the voucher id and account columns and an Integer in
		// the seq column.
		int seq = (int) data[opIndex.getAccountSeqIndex()];

		vouMap.computeIfAbsent(vouId, k ->
			new VoucherEntity(vouId)).add(seq, accId, data);
	}

	/**
	 * Loads every entry of the buffered vouchers from gl_voucher, splits each buffered row's
	 * amount across the matching opposite-side entries, and appends one row per split to
	 * leafDataList.
	 */
	private void _handleOpAccount(Map<Long,VoucherEntity> vouMap){
		Map<Long,VoucherEntity> vouAllMap = new HashMap<>();
		//取整张凭证所有的分录
		Set<Long> vouIds = vouMap.keySet();
		List<QFilter> filter = new ArrayList<>();
		filter.add(new QFilter("id", "in", vouIds));
		Table<Long,Integer, Long> accountIDTable = HashBasedTable.create();
		try (DataSet vouSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
				"id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.account, org",
				filter.toArray(new QFilter[]{}), null)) {
			while (vouSet.hasNext()) {
				Row row = vouSet.next();
				Long vouId = row.getLong(0);
				// Entries are keyed by the report's account-level transfer of (entries.account,
				// entries.account.masterid), so matching compares against that result rather than
				// the raw account.
				Long accMid = reportQuery.getAccountLevelTransfer().transfer(row.getLong(8), row.getLong(1));
				Integer seq = row.getInteger(2);
				Long assgrpId = row.getLong(3);
				String dc = row.getString(4);
				// Signed local amount: positive for a net debit, negative for a net credit.
				BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
				Long accountID = row.getLong(7);
				// Keeps the raw entry account per (voucher, seq) for the opposite-account column,
				// because the entity stores the transferred id.
				accountIDTable.put(vouId,seq,accountID);
				vouAllMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId)).add(seq, accMid, assgrpId, dc, value);
			}
		}

		for (Map.Entry<Long, VoucherEntity> mapEntry : vouMap.entrySet()) {
			VoucherEntity voucherEntityAll = vouAllMap.get(mapEntry.getKey());

			for (VoucherEntry entry: mapEntry.getValue().entryList) {
				// Running totals of the extra amount columns already given to earlier splits of
				// this row; the last split takes what remains.
				BigDecimal[] sum = new BigDecimal[opIndex.getDebitIndexes().length];
				for (int i = 0; i < sum.length; i++) {
					sum[i] = BigDecimal.ZERO;
				}

				Object[] data = entry.data;
				// Opposite-side entries this row is matched to, each with opDebitLocal or
				// opCreditLocal set to its share of the row.
				List<VoucherEntry> opList = voucherEntityAll.getOpAccountList(entry);
				for (int jj = 0; jj < opList.size(); jj++) {
					VoucherEntry opEntry =opList.get(jj);
					Object[] copy = copyData(data);
					// Each split row takes the opposite entry's seq, raw account and assgrp.
					copy[opIndex.getAccountSeqIndex()] = opEntry.seq;
					copy[opIndex.getOpAccountIndex()] = accountIDTable.get(opEntry.getVid(), opEntry.seq);
					copy[opIndex.getOpAssgrpIndex()] = opEntry.assgrpId;

					int[] opIndexDebitIndexes = opIndex.getDebitIndexes();
					int[] opIndexCreditIndexes = opIndex.getCreditIndexes();
					// Columns after the first are scaled by the split's share of the local amount.
					// This must run before column 0 is overwritten below, because copyValueByRate
					// reads the row's original local amount from it.
					if (opIndexDebitIndexes.length >= 2) {
						copyValueByRate(jj == opList.size() - 1, sum, opEntry.opDebitLocal, copy, opIndexDebitIndexes);
						copyValueByRate(jj == opList.size() - 1, sum, opEntry.opCreditLocal, copy, opIndexCreditIndexes);
					}
					copy[opIndexDebitIndexes[0]] = opEntry.opDebitLocal;
					copy[opIndexCreditIndexes[0]] = opEntry.opCreditLocal;

					// The end balance of each split is its own debit minus credit, column by
					// column.
					int[] opEndIndexes = opIndex.getEndIndexesArr();
					for (int i = 0; i < opEndIndexes.length; i++) {
						copy[opEndIndexes[i]] = RptUtil.subtract(copy[opIndexDebitIndexes[i]], copy[opIndexCreditIndexes[i]]);
					}
					leafDataList.add(copy);
				}

			}
		}
	}

	/**
	 * Splits amount columns 1..n in proportion to opLocal over the row's original local amount in
	 * column 0. Example: local 50.00, foreign 100, splits 20.00 and 30.00 give rate 0.40, so the
	 * first split gets 40 and sum becomes 40, and the last gets 100 − 40 = 60. A zero local amount
	 * gives zeros.
	 */
	private void copyValueByRate(boolean isLast, BigDecimal[] sum, BigDecimal opLocal, Object[] copy, int[] opIndexDebitIndexes) {
		BigDecimal local = (BigDecimal) copy[opIndexDebitIndexes[0]];
		BigDecimal rate = local.compareTo(BigDecimal.ZERO) == 0? null: opLocal.divide(local, 2);

		for (int i = 1; i < opIndexDebitIndexes.length; i++) {
			if(isLast){
				copy[opIndexDebitIndexes[i]] = rate == null? BigDecimal.ZERO : ((BigDecimal) copy[opIndexDebitIndexes[i]]).subtract(sum[i]);
			}else{
				copy[opIndexDebitIndexes[i]] = rate == null? BigDecimal.ZERO : ((BigDecimal) copy[opIndexDebitIndexes[i]]).multiply(rate);
				sum[i] = sum[i].add((BigDecimal) copy[opIndexDebitIndexes[i]]);
			}
		}
	}

	/**
	 * 向导出数据schema中增加多期间的合计数
	 * 
	 * @param data  原始数据
	 * @param period 按行表示的每期记录
	 */
	private void outPutPeriodData(Object data[],long period,boolean needSumDaily) {
		// Writes a period-total row (type 4) for this key, then repeats with the copy for the
		// node's parent period. In those later calls the copy's period differs from the target, so
		// debit and credit are cleared and only the end balance carries forward. Example: an entry
		// in period 3 with range 1–5 adds its amounts to period 3 and only its balance to periods
		// 4 and 5.
		GroupKey groupKey = getPeriodGroupKey(period, data);
		TreeNode node = periodTreeMap.get(groupKey);
		if(node!=null) {
			Object[] copy = copyData(data);
			copy[opIndex.getPeriodIndex()]=period;
			copy[opIndex.getRowTypeIndex()] = "4";
			copy[opIndex.getRowIndex()] = "4";
			copy[opIndex.getBookDateStrIndex()] =  DATE_STR;
			if(!needSumDaily) {
				int[] debIndex = this.opIndex.getDebitIndexes();
				for (int i : debIndex) {
					copy[i] = new BigDecimal(0);
				}
				int[] creIndex = this.opIndex.getCreditIndexes();
				for (int i : creIndex) {
					copy[i] = new BigDecimal(0);
				}
			}
			long ipPeriod = (long)data[opIndex.getPeriodIndex()];
			if(ipPeriod!=period) {
				clearPeriodValue(copy);
			}
			if (this instanceof AuxSubLedgerCollector) {
				reportQuery.getPeriodSchema().outPutData(copy, AuxSubLedgerCollector.getConstantLimitDataBalance());
			} else {
				reportQuery.getPeriodSchema().outPutData(copy);
			}
			// Later periods receive copies of this array, so they see a count of 0.
			copy[reportQuery.getOutPutIndex().getCountIndex()] = 0;
			outPutPeriodData(copy, node.getParentId(),needSumDaily);
		}
	}

	/**
	 * Writes a year-total row (type 5) for the entry's period and then each following period. It
	 * recurses with the original row and clears debit and credit only when the target period falls
	 * in another year (period id / YEAR_PERIOD_L). Within one year, amounts therefore keep adding
	 * up, so an entry in period 3 counts in the year totals of periods 3, 4 and 5.
	 */
	private void outPutYearData(Object data[],long period,boolean needSumDaily,boolean isSumYear) {
		GroupKey groupKey = getPeriodGroupKey(period, data);
		TreeNode node = periodTreeMap.get(groupKey);
		if(node!=null) {
			Object[] copy = copyData(data);
			copy[opIndex.getPeriodIndex()]=period;
			copy[opIndex.getRowTypeIndex()] = "5";
			copy[opIndex.getRowIndex()] = "5";
			copy[opIndex.getBookDateStrIndex()] = DATE_STR;
			// collect, the only caller, passes isSumYear as true, so only opening-balance rows are
			// zeroed here.
			if(!needSumDaily || !isSumYear) {
				int[] debIndex = this.opIndex.getDebitIndexes();
				for (int i : debIndex) {
					copy[i] = new BigDecimal(0);
				}
				int[] creIndex = this.opIndex.getCreditIndexes();
				for (int i : creIndex) {
					copy[i] = new BigDecimal(0);
				}
			}
			long ipPeriod = (long)data[opIndex.getPeriodIndex()];
			if(ipPeriod/GLUtil.YEAR_PERIOD_L!=period/GLUtil.YEAR_PERIOD_L) {
				clearPeriodValue(copy);
			}
			if (this instanceof AuxSubLedgerCollector) {
				reportQuery.getYearSchema().outPutData(copy, AuxSubLedgerCollector.getConstantLimitDataBalance());
			} else {
				reportQuery.getYearSchema().outPutData(copy);
			}
			copy[reportQuery.getOutPutIndex().getCountIndex()] = 0;
			outPutYearData(data, node.getParentId(),needSumDaily,isSumYear);

		}
	}

	private void clearPeriodValue(Object[] copy) {
		int[] opIndexDebitIndexes = opIndex.getDebitIndexes();
		for (int opIndexDebitIndex : opIndexDebitIndexes) {
			copy[opIndexDebitIndex] = BigDecimal.ZERO;
		}
		int[] creditIndexes = opIndex.getCreditIndexes();
		for (int creditIndex : creditIndexes) {
			copy[creditIndex] = BigDecimal.ZERO;
		}
	}

	/**
	 * Shallow copy; each total row needs its own array because callers overwrite columns before
	 * output.
	 */
	private Object[] copyData(Object[] data) {
		Object[] result = new Object[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		return result;
	}

	@Override
	public void addSelector(ISelector selector) {
		selectors.add(selector);
	}

	/**
	 * The order of steps matters: the selectors run first, then the last buffered vouchers are
	 * expanded, and only then are the totals merged, sorted and balanced.
	 */
	@Override
	public DataSet finish() {
		startQuery();
		if (qpRpt.isShowOpAccount()) {
			_handleOpAccount(vouMap);
			vouMap.clear();
		}
		return createDataSet();
	}

	// 生成报表dataset
	private DataSet createDataSet() {
		long tick = System.currentTimeMillis();
		// Begin rows are read before leafDataList grows, and they later seed the running balances.
		Collection<Object[]> beginDataList = this.reportQuery.getBeginPeriodSchema().getData().values();
		Collection<Object[]> periodList = this.reportQuery.getPeriodSchema().getData().values();
		Collection<Object[]> yearList = this.reportQuery.getYearSchema().getData().values();
		logger.info("report_query begin query : beginDataList size:" + beginDataList.size());
		this.leafDataList.addAll(beginDataList);
		if (qpRpt.isShowDailySum()) {
			this.leafDataList.addAll(this.reportQuery.getDailySchema().getData().values());
		}
		// The dc value of the selected object sets the direction of "dc" sort keys; with no
		// selected object it is "0", which means ascending.
		String dc = this.reportQuery.getSelObj() == null ? "0" : this.reportQuery.getSelObj().getString("dc");
		// 将期间期初数、期间合计数、年合计数加入明细数据
		this.leafDataList.addAll(periodList);
		this.leafDataList.addAll(yearList);
		// 按排序字段排序，排在前面的优先级高
		final List<String> orderIndexes = this.opIndex.getOrderIndexes();

		boolean isExportAll = this.qpRpt.isExportAll();
		logger.info("report_query 明细分类账科目预查集合reportQuery.getMasterIdMap()："
				+ this.reportQuery.getMasterIdMap().toString());
		logger.info(
				"report_query leafDataList size: " + leafDataList.size() + ", cost：" + (System.currentTimeMillis() - tick));
		long sortTick = System.currentTimeMillis();
		Set<Long> acctSet = new HashSet<>();
		int accountIndex = this.opIndex.getAccountIndex();

		// Caches account numbers by master id for the export-all account sort; an account that
		// isn't found sorts as the empty string.
		LoadingCache<Long, String> acctNumCache = CacheBuilder.newBuilder().build(CacheLoader.from(mid -> Optional
				.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_accountview", "number"))
				.map(dyo -> dyo.getString("number")).orElse("")));
		// Nulls sort after non-null values before the direction is applied, so a descending key
		// puts them first; value types other than those listed compare as equal and are logged.
		leafDataList.sort((a, b) -> {
			for (String idx : orderIndexes) {
				String[] str = idx.split("\\|");
				String sort = str[1];
				int index = Integer.parseInt(str[0]);
				Object obj1 = a[index];
				Object obj2 = b[index];
				int compare = 0;
				// In export-all mode the account column is ordered by account number text, so
				// every row must hold a non-null long master id there.
				if (isExportAll && index == accountIndex) {
					long mid1 = (long) obj1;
					long mid2 = (long) obj2;
					acctSet.add(mid1);
					acctSet.add(mid2);
					String accNum1 = (String) acctNumCache.getUnchecked(mid1);
					String accNum2 = (String) acctNumCache.getUnchecked(mid2);
					compare = accNum1.compareTo(accNum2);
				} else if (obj1 == null && obj2 == null) {
					compare = 0;
				} else if (obj1 == null) {
					compare = 1;
				} else if (obj2 == null) {
					compare = -1;
				} else if (obj1 instanceof Long) {
					compare = Long.compare((long) obj1, (long) obj2);
				} else if (obj1 instanceof Integer) {
					compare = Integer.compare((int) obj1, (int) obj2);
				} else if (obj1 instanceof String) {
					compare = ((String) obj1).compareTo((String) obj2);
				} else if (obj1 instanceof java.util.Date) {
					compare = ((java.util.Date) obj1).compareTo((java.util.Date) obj2);
				} else if (obj1 instanceof java.sql.Timestamp) {
					compare = ((java.sql.Timestamp) obj1).compareTo((java.sql.Timestamp) obj2);
				} else {
					compare = 0;
					logger.info("undeal type :index-> " + index + ", obj1->" + obj1.getClass() + ",obj2->" + obj2.getClass());
				}
				if (compare != 0) {
					if ("1".equals(sort)) {
						return compare;
					} else if ("-1".equals(sort)) {
						return -compare;
					} else if ("dc".equals(sort)) {
						if ("1".equals(dc)) {
							return -compare;
						} else {
							return compare;
						}
					} else {
						continue;
					}
				}
			}
			return 0;
		});

		logger.info("明细分类账科目MasterId集合：" + acctSet.toString());

		logger.info("report_query sort leafDataList, cost：" + (System.currentTimeMillis() - sortTick));
		int[] endIndexes = this.opIndex.getEndIndexesArr();
		// rowType:2行的累计Map
		Map<GroupKey, Object[]> sumMap = new HashMap<>(64);
		for (Object[] obj : beginDataList) {
			sumMap.put(getGroupKey(obj), getEndValues(obj));
		}
		// 遍历leafDataList,按条件累计“2”的期末，填写“3”的期末
		Object[] preData = null;
		{
			long loopTick = System.currentTimeMillis();
			for (int i = 0; i < leafDataList.size(); i++) {
				Object[] data = leafDataList.get(i);
				String rowType = (String) data[opIndex.getRowTypeIndex()];
				// 对累计行进行特殊处理，按照分组，累加期间发生额，其他赋值
				if ("2".equals(rowType)) {
					// 没有期初数据时不累加
					if (sumMap.isEmpty())
						continue;
					// A type-2 row gets the running balance of its group: opening 100 followed by
					// rows with end values 30 and −10 becomes 130, then 120. Groups without an
					// opening row keep their own values.
					GroupKey groupKey = getGroupKey(data);
					Object[] endValues = getEndValues(data);
					Object[] oldEndValues = sumMap.get(groupKey);
					if (Objects.nonNull(oldEndValues)) {
						for (int j = 0; j < endIndexes.length; j++) {
							oldEndValues[j] = RptUtil.sum(endValues[j], oldEndValues[j]);
							data[endIndexes[j]] = oldEndValues[j];
						}
					}
				} else if ("3".equals(rowType)) {
					// A daily row takes the end balance of the row sorted just before it, so the
					// sort must place it after that day's entries.
					for (int endIndex : endIndexes) {
						// 日合计行取上一行的期末
						preData = leafDataList.get(i - 1);
						data[endIndex] = preData[endIndex];
					}
				}
				//从这里中转币
				if (qpRpt.isShowRpt()) {
					// Only the first RateBean in the org rate map is used. Direct rates multiply
					// the local amount; other rates divide it at the bean's precision with
					// HALF_UP, so 100 at rate 7 gives 700, or 14.29 at precision 2. A null local
					// amount gives zero.
					Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
					Collection<RateBean> values = qpRpt.getOrgRateMap().values();
					if(values.iterator().hasNext()) {
						RateBean value = values.iterator().next();
						for(Map.Entry<Integer, Integer> entry : rptLocalIndexMap.entrySet()) {
							BigDecimal localValue = (BigDecimal)data[entry.getValue()];
							if (localValue != null && value != null) {
								data[entry.getKey()] = value.isDirect() ? localValue.multiply(value.getRateVal()) : localValue
										.divide(value.getRateVal(), value.getPrecision(), RoundingMode.HALF_UP);
							} else {
								data[entry.getKey()] = BigDecimal.ZERO;
							}
						}
					}
				}
			}

			logger.info("report_query loop leaf data list cost:" + (System.currentTimeMillis() - loopTick)
					+ ", size:" + leafDataList.size());
		}

		RowMeta rowMeta = this.reportQuery.getRowMeta();
		logger.info("report_query build result dataset with size: " + leafDataList.size());
		// The dataset is built straight from the sorted list with the report's row meta, so every
		// array must match that layout.
		DataSet finish = Algo.create(this.getClass().getName()).createDataSet(leafDataList.iterator(), rowMeta);

		// 添加原币列
		int curIndex = rowMeta.getFieldIndex("currency", false);
		// When there is no currency column and the currency type is base, the local currency is
		// used as the original currency before that column is added.
		if (curIndex == -1) {
			if (qpRpt.getCurType() == CurType.BASE) {
				qpRpt.setCurrency(qpRpt.getCurLocal());
			}
			finish = qpRpt.addCurOri(finish);
		}

		// 添加本位币
		finish = qpRpt.addCurLocal("org", finish);

		// Adds the reporting currency id as a constant currencyrptid field.
		if (qpRpt.isShowRpt()) {
			finish = finish.addField("" + qpRpt.getCurRpt(), "currencyrptid");
		}

		return finish;
	}

	/**
	 * Picks the end-balance columns in opIndex order, so element j matches endIndexes[j] in
	 * createDataSet.
	 */
	private BigDecimal[] getEndValues(Object[] obj) {
		int[] endIndexes = this.opIndex.getEndIndexesArr();
		BigDecimal[] result = new BigDecimal[endIndexes.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (BigDecimal) obj[endIndexes[i]];
		}
		return result;
	}

	/**
	 * Each selector's rows go to its OutPutFunction together with this collector; the DataSet is
	 * closed after reading, even if output throws.
	 */
	private void startQuery() {
		for (ISelector selector : this.selectors) {
			OutPutFunction outPutFunction = selector.getOutPutFunction();
			int cnt = 0;
			long tick = System.currentTimeMillis();
			try (DataSet dataSet = selector.getDataSet(null)) {
				while (dataSet.hasNext()) {
					cnt++;
					Row row = dataSet.next();
					outPutFunction.output(row, this);
				}
				logger.info("report_query_ISelector " + selector.getClass().getName() + " read rows count:" + cnt
						+ ", cost:" + (System.currentTimeMillis() - tick));
			}
		}
	}

	/**
	 * 计算损益结转凭证的影响数
	 * 
	 * @param plVouSelector
	 */
	public void initPlValue(SubLedgerPLVouSelector plVouSelector) {
		// Runs the profit-and-loss voucher selector the same way as startQuery, handing each row
		// with this collector to the selector's output function.
		OutPutFunction outPutFunction = plVouSelector.getOutPutFunction();
		try (DataSet dataSet = plVouSelector.getDataSet(null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				outPutFunction.output(row, this);
			}
		}
	}

	/**
	 * 收集损益结转凭证数据
	 */
	public void collectPLVoucher(Object[] data) {
		// For each period in the range, writes negated copies of the row into the year and period
		// totals, and once into the begin totals, which offsets the voucher's amounts. Debit and
		// credit are negated only in periods of the row's own year and zeroed in other years; end
		// balances are always negated.
		long startPeriod = qpRpt.getStartPeriod();
		long endPeriod = qpRpt.getEndPeriod();
		List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);
		// index stays 0, so the begin row is written only for the first period.
		int index = 0;
		// Sign-flipping multiplier: an end balance of 50 becomes −50.
		BigDecimal flag = new BigDecimal(-1);
		long dataYear = GLUtil.getYear((Long) data[opIndex.getPeriodIndex()]);
		for (int i = index; i < periodIds.size(); i++) {
			Long periodId = periodIds.get(i);
			long periodYear = GLUtil.getYear(periodId);
			int[] debIndexs = this.opIndex.getDebitIndexes();
			int[] creIndexs = this.opIndex.getCreditIndexes();
			int[] endIndexs = this.opIndex.getEndIndexesArr();
			Object yearData[] = copyData(data);
			if (periodYear == dataYear) {
				for (int debIndex : debIndexs) {
					yearData[debIndex] = flag.multiply((BigDecimal) yearData[debIndex]);
				}
				for (int creIndex : creIndexs) {
					yearData[creIndex] = flag.multiply((BigDecimal) yearData[creIndex]);
				}
			} else {
				for (int debIndex : debIndexs) {
					yearData[debIndex] = BigDecimal.ZERO;
				}
				for (int creIndex : creIndexs) {
					yearData[creIndex] = BigDecimal.ZERO;
				}
			}
			for (int endIndex : endIndexs) {
				yearData[endIndex] = flag.multiply((BigDecimal) yearData[endIndex]);
			}
			yearData[this.opIndex.getPeriodIndex()] = periodId;
			yearData[this.opIndex.getRowTypeIndex()] = "5";
			yearData[this.opIndex.getRowIndex()] = "5";
			yearData[this.opIndex.getBookDateStrIndex()] =  DATE_STR;
			if (this instanceof AuxSubLedgerCollector) {
				reportQuery.getYearSchema().outPutData(yearData, AuxSubLedgerCollector.getConstantLimitDataBalance());
			} else {
				this.reportQuery.getYearSchema().outPutData(yearData);
			}

			// The begin row carries only the negated end balance, with period 0 like the other
			// opening rows.
			if (i == index) {
				Object[] beginData = copyData(data);
				for (int debIndex : debIndexs) {
					beginData[debIndex] = new BigDecimal(0);
				}
				for (int creIndex : creIndexs) {
					beginData[creIndex] = new BigDecimal(0);
				}
				for (int endIndex : endIndexs) {
					beginData[endIndex] = flag.multiply((BigDecimal) beginData[endIndex]);
				}
				beginData[this.opIndex.getPeriodIndex()] = 0L;
				beginData[this.opIndex.getRowTypeIndex()] = "1";
				beginData[this.opIndex.getRowIndex()] = "1";
				beginData[this.opIndex.getBookDateStrIndex()] = "";
				if (this instanceof AuxSubLedgerCollector) {
					reportQuery.getBeginPeriodSchema().outPutData(beginData, AuxSubLedgerCollector.getConstantLimitDataBalance());
				} else {
					this.reportQuery.getBeginPeriodSchema().outPutData(beginData);
				}
			}

			// The period row has zero debit and credit and a negated end balance.
			Object periodData[] = copyData(data);
			for (int debIndex : debIndexs) {
				periodData[debIndex] = new BigDecimal(0);
			}
			for (int creIndex : creIndexs) {
				periodData[creIndex] = new BigDecimal(0);
			}
			for (int endIndex : endIndexs) {
				periodData[endIndex] = flag.multiply((BigDecimal) periodData[endIndex]);
			}
			periodData[this.opIndex.getPeriodIndex()] = periodId;
			periodData[this.opIndex.getRowTypeIndex()] = "4";
			periodData[this.opIndex.getRowIndex()] = "4";
			periodData[this.opIndex.getBookDateStrIndex()] = DATE_STR;
            if (this instanceof AuxSubLedgerCollector) {
                reportQuery.getPeriodSchema().outPutData(periodData, AuxSubLedgerCollector.getConstantLimitDataBalance());
            } else {
                this.reportQuery.getPeriodSchema().outPutData(periodData);
            }
		}
	}

	/**
	 * 将期初年累计和累计数据添加到对应的存储器中
	 * 
	 * @param data
	 *            期初年累计和累计数据
	 */
	public void collectBeginData(Object[] data) {
		// The row is stored as given; unlike collect, no columns are overwritten.
		if (this instanceof AuxSubLedgerCollector) {
			reportQuery.getBeginPeriodSchema().outPutData(data, AuxSubLedgerCollector.getConstantLimitDataBalance());
		} else {
			this.reportQuery.getBeginPeriodSchema().outPutData(data);
		}
	}

	public void initBeginValue(ISelector[] balSelectors) {
		// Must run before collect. It fills the begin schema from the balance selectors, then for
		// each period and each begin row it writes a year row and a period row and registers a
		// periodTreeMap node.
		for (ISelector iSelector : balSelectors) {
			OutPutFunction outPutFunction = iSelector.getOutPutFunction();
			int cnt = 0;
			try (DataSet dataSet = iSelector.getDataSet(null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					outPutFunction.output(row, this);
					cnt++;
					if (cnt % 10000 == 0) {
						logger.info("report_query ISelector " + iSelector.getClass().getName()
								+ " read rows count:" + cnt);
					}
				}
			}
		}

		Collection<Object[]> beginDataList = this.reportQuery.getBeginPeriodSchema().getData().values();

		long startPeriod = qpRpt.getStartPeriod();
		long endPeriod = qpRpt.getEndPeriod();
		// Period ids from the start to the end period; the loop below covers periods × begin rows.
		List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);
		periodTreeMap = new HashMap<>();

		int[] opDebitIndexes = this.opIndex.getDebitIndexes();
		int length = opDebitIndexes.length;
		int[] opCreditIndexes = this.opIndex.getCreditIndexes();
		for (int i = 0; i < periodIds.size(); i++) {
			Long periodId = periodIds.get(i);
			for (Object[] beginData : beginDataList) {
				Object[] yearValue = copyData(beginData);
				// Year-to-date debit and credit are kept only in the start period's year; in a
				// range crossing into the next year, that year's rows show zero year amounts but
				// the same end balance.
				if (startPeriod / GLUtil.YEAR_PERIOD_L != periodId / GLUtil.YEAR_PERIOD_L) {
					// 年初以来所有期间收集后，其中不是开始期间所在年度的累计数据。
					for (int j = 0; j < length; j++) {
						yearValue[opDebitIndexes[j]] = BigDecimal.ZERO;
						yearValue[opCreditIndexes[j]] = BigDecimal.ZERO;
					}
				}
				yearValue[this.opIndex.getPeriodIndex()] = periodId;
				yearValue[this.opIndex.getRowTypeIndex()] = "5";
				yearValue[this.opIndex.getRowIndex()] = "5";
				yearValue[this.opIndex.getBookDateStrIndex()] = DATE_STR;
				if (this instanceof AuxSubLedgerCollector) {
					reportQuery.getYearSchema().outPutData(yearValue, AuxSubLedgerCollector.getConstantLimitDataBalance());
				} else {
					this.reportQuery.getYearSchema().outPutData(yearValue);
				}

				// The period row starts from the opening balance with no movement.
				Object[] periodData = copyData(beginData);
				periodData[this.opIndex.getPeriodIndex()] = periodId;
				periodData[this.opIndex.getRowTypeIndex()] = "4";
				periodData[this.opIndex.getRowIndex()] = "4";
				periodData[this.opIndex.getBookDateStrIndex()] = DATE_STR;
				for (int j = 0; j < length; j++) {
					periodData[opDebitIndexes[j]] = BigDecimal.ZERO;
					periodData[opCreditIndexes[j]] = BigDecimal.ZERO;
				}
				if (this instanceof AuxSubLedgerCollector) {
					reportQuery.getPeriodSchema().outPutData(periodData, AuxSubLedgerCollector.getConstantLimitDataBalance());
				} else {
					this.reportQuery.getPeriodSchema().outPutData(periodData);
				}
				// The node id is the period and its parent id is the next period in the range;
				// nodes of the last period get no parent id.
				GroupKey periodGroupKey = getPeriodGroupKey(periodId, beginData);
				TreeNode node = new TreeNode(periodId);
				if (i != periodIds.size() - 1) {
					Long pid = periodIds.get(i + 1);
					GroupKey periodGroupPKey = getPeriodGroupKey(periodId, beginData);
					node.setPropValue("key", periodGroupPKey);
					node.setParentId(pid);
				}
				periodTreeMap.put(periodGroupKey, node);
			}
		}
		// Looks up each node's "key" property in the map and sets the node found there as its
		// parent.
		Iterator<TreeNode> iter = periodTreeMap.values().iterator();

		while (iter.hasNext()) {
			TreeNode node = iter.next();
			GroupKey key = (GroupKey) node.getPropValue("key");
			TreeNode pNode = periodTreeMap.get(key);
			node.setParent(pNode);
		}

		// This runs last so that begin rows keep only balances; the year rows above were copied
		// with the start-year debit and credit before this.
		for (Object[] beginData : beginDataList) {
			for (int j = 0; j < opDebitIndexes.length; j++) {
				beginData[opDebitIndexes[j]] = BigDecimal.ZERO;
				beginData[opCreditIndexes[j]] = BigDecimal.ZERO;
			}
		}
	}

	/**
	 * The key is the period followed by the group columns, so the same group gets a distinct node
	 * in each period.
	 */
	private GroupKey getPeriodGroupKey(long period, Object[] data) {
		int[] grpIndexes = this.opIndex.getGrpIndexes();
		Object[] grpKey = new Object[grpIndexes.length + 1];
		grpKey[0] = period;
		for (int j = 0; j < grpIndexes.length; j++) {
			grpKey[j + 1] = data[grpIndexes[j]];
		}
		return new GroupKey(grpKey);
	}

	/**
	 * The same group columns without the period, used for running balances across the whole range.
	 */
	private GroupKey getGroupKey(Object[] data) {
		int[] grpIndexes = this.opIndex.getGrpIndexes();
		Object[] grpKey = new Object[grpIndexes.length];
		for (int j = 0; j < grpIndexes.length; j++) {
			grpKey[j] = data[grpIndexes[j]];
		}
		return new GroupKey(grpKey);
	}


	/**
	 * One voucher entry: either a buffered report row (data set) or an entry loaded from
	 * gl_voucher with a signed value and dc.
	 */
	public static class VoucherEntry{
		private long vid;
		private int seq;
		private long accountId;
		private long assgrpId;
		private String dc;
		private BigDecimal value;
		private int groupKey;


		/**
		 * Start and end of this entry's interval on the cumulative debit or credit axis, set by
		 * getOpAccountList.
		 */
		private BigDecimal startValue; 		// from
		private BigDecimal endValue;		// to
		/**
		 * This entry's share of the matched source entry's amount, overwritten by each
		 * getOpAccountList call that assigns it.
		 */
		private BigDecimal opDebitLocal;
		private BigDecimal opCreditLocal;
		private Object[] data;

		VoucherEntry(int seq, long accountId){
			this.seq = seq;
			this.accountId = accountId;
		}
		VoucherEntry(int seq, long accountId, Object[] data){
			this(seq, accountId);
			this.data = data;
		}

		public VoucherEntry(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
			this(seq, accountId);
			this.assgrpId = assgrpId;
			this.dc = dc;
			this.value = value;

		}

		public int getSeq() {
			return seq;
		}

		public String getDc() {
			return dc;
		}

		public BigDecimal getValue() {
			return value;
		}

		/**
		 * Identity is seq plus account id only, which lets indexOf find a buffered row's entry
		 * among the loaded entries; vid is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj instanceof VoucherEntry) {
				VoucherEntry other = (VoucherEntry) obj;
				return this.seq == other.seq && this.accountId == other.accountId;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(seq) + 31 * Long.hashCode(accountId);
		}

		@Override
		public String toString() {
			return String.format("seq: %d; groupKey: %d; value: %f", seq, groupKey, value);
		}

		public long getAccountId() {
			return accountId;
		}

		public long getAssgrpId() {
			return assgrpId;
		}

		public BigDecimal getOpDebitLocal() {
			return opDebitLocal;
		}

		public long getVid() {
			return vid;
		}

		public void setVid(long vid) {
			this.vid = vid;
		}

		public BigDecimal getOpCreditLocal() {
			return opCreditLocal;
		}

	}

	/**
	 * Holds all entries of one voucher in one list, sorted by seq when matched.
	 */
	public static class VoucherEntity{
		private long vouId;
		
		private List<VoucherEntry> entryList;

		private int groupSize;
		private boolean isGrouped;

		public VoucherEntity(long vouId) {
			this.vouId = vouId;
			this.entryList = new ArrayList<>();
		}

		public void add(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
			VoucherEntry voucherEntry = new VoucherEntry(seq, accountId, assgrpId, dc, value);
			voucherEntry.setVid(vouId);
			entryList.add(voucherEntry);
		}

		public void add(VoucherEntry entry) {
			entry.setVid(vouId);
			entryList.add(entry);
		}

		/**
		 * Variant for buffered report rows; the other add variants hold entries loaded from
		 * gl_voucher.
		 */
		public void add(int seq, long accountId, Object[] data){
			VoucherEntry entry = new VoucherEntry(seq, accountId, data);
			entry.setVid(vouId);
			entryList.add(entry);
		}

		private void sort() {
			entryList.sort(Comparator.comparingInt(VoucherEntry::getSeq));
		}

		private void group() {
			if (isGrouped) return;

			sort();

			groupSize = 0;
			// 假设所有的匹配都是两两相反
			Map<BigDecimal, List<VoucherEntry>> map = new HashMap<>();
			for (VoucherEntry entry : entryList) {
				BigDecimal value = entry.getValue();
				List<VoucherEntry> entries = map.get(value.negate());
				if (entries != null && entries.size() > 0) {
					groupSize++;
					VoucherEntry otherEntry = entries.get(0);
					entry.groupKey = groupSize;
					otherEntry.groupKey = groupSize;
					entries.remove(otherEntry);
				} else {
					map.computeIfAbsent(value, k -> new ArrayList<>()).add(entry);
				}
			}

			// 如果超过一定数量, 则不进行smart match了
			List<VoucherEntry> leftList = entryList.stream()
					.filter(x->x.groupKey==0)
					.collect(Collectors.toList());
			if (leftList.size() <= 1000) {
				for (int i = 0; i < leftList.size(); i++) {
					VoucherEntry a = leftList.get(i);
					if (a.groupKey == 0) {
						Map<BigDecimal, List<VoucherEntry>> triMap = new HashMap<>();
						for (int j = i+1; j < leftList.size(); j++) {
							VoucherEntry b = leftList.get(j);
							if (b.groupKey == 0) {
								BigDecimal c = a.value.add(b.value);
								List<VoucherEntry> entries = triMap.get(b.value.negate());
								if (entries!=null && entries.size() > 0) {
									groupSize++;
									VoucherEntry otherEntry = entries.get(0);
									a.groupKey = groupSize;
									b.groupKey = groupSize;
									otherEntry.groupKey = groupSize;
									entries.remove(otherEntry);
									break;
								} else {
									triMap.computeIfAbsent(c, k -> new ArrayList<>()).add(b);
								}
							}
						}
					}

				}
			}

			isGrouped = true;
		}

		/**
		 * Matches the source entry to opposite-side entries in seq order by laying debits and
		 * credits on two running axes and overlapping them. Example: debits 100 and 50 and credits
		 * 120 and 30; the 50 debit spans 100–150, starts inside credit 120 (0–120) and takes 20
		 * from it, then takes 30 from credit 30.
		 */
		public List<VoucherEntry> getOpAccountList(VoucherEntry sourceEntry) {
			sort();

			// The loaded entry equal to the source (same seq and account) is looked up; if it is
			// not found, indexOf gives -1 and get throws IndexOutOfBoundsException.
			int entryIdx = entryList.indexOf(sourceEntry);
			VoucherEntry entry = entryList.get(entryIdx);
			int groupKey = entry.groupKey;
			List<VoucherEntry> opList = new ArrayList<>();
			BigDecimal debitValue = BigDecimal.ZERO;
			BigDecimal creditValue = BigDecimal.ZERO;
			boolean accB = entry.value.compareTo(BigDecimal.ZERO) >= 0;
			for (VoucherEntry ve : entryList) {
				// Only entries with the source's groupKey take part, and the running totals are
				// rebuilt on every call.
				if (ve.groupKey == groupKey) {
					boolean veB = ve.value.compareTo(BigDecimal.ZERO) >= 0;
					if (veB) {
						ve.startValue = debitValue;
						debitValue = debitValue.add(ve.value);
						ve.endValue = debitValue;
					} else {
						ve.startValue = creditValue;
						creditValue = creditValue.add(ve.value.negate());
						ve.endValue = creditValue;
					}

					if (accB != veB) {
						opList.add(ve);
					}
				}
			}

			List<VoucherEntry> result = new ArrayList<>();
			// Binary search works because the intervals in opList are consecutive and ascending;
			// if no interval contains the source start, the result is an empty list.
			int idx = getEntryByValue(opList, entry.startValue, 0, opList.size()-1);
			if (idx == -1) return result;

			// Sign factor built from dc, parsed as a number, and the sign of the source value; a
			// dc of "1" puts the share into debit, and any other dc puts it into credit.
			BigDecimal dcB = entry.value.compareTo(BigDecimal.ZERO) >= 0?new BigDecimal(entry.dc):new BigDecimal(entry.dc).negate();
			BigDecimal total = entry.endValue.subtract(entry.startValue);
			for (int i = idx; i < opList.size(); i++) {
				VoucherEntry ve = opList.get(i);
				BigDecimal opValue = ve.endValue.subtract(ve.startValue);
				// The first opposite entry may be only partly used, so its share runs from the
				// source start to its own end.
				if (i == idx) opValue = ve.endValue.subtract(entry.startValue);	// 起始点特殊处理
				if (opValue.compareTo(total) < 0) {
					if ("1".equals(entry.dc)) {	// 以当前entry为基准计算
						ve.opDebitLocal = dcB.multiply(opValue);
						ve.opCreditLocal = BigDecimal.ZERO;
					} else {
						ve.opCreditLocal = dcB.multiply(opValue);
						ve.opDebitLocal = BigDecimal.ZERO;
					}
					result.add(ve);
					total = total.subtract(opValue);
				} else {
					if ("1".equals(entry.dc)) {	// 以当前entry为基准计算
						ve.opDebitLocal = dcB.multiply(total);
						ve.opCreditLocal = BigDecimal.ZERO;
					} else {
						ve.opCreditLocal = dcB.multiply(total);
						ve.opDebitLocal = BigDecimal.ZERO;
					}
					result.add(ve);
					break;
				}
			}

			return result;
		}

		/**
		 * Recursive binary search for the interval [startValue, endValue) that contains value.
		 */
		private int getEntryByValue(List<VoucherEntry> opList, BigDecimal value, int start, int end) {
			if (start <= end) {
                int idx = (start + end) / 2;
                VoucherEntry entry = opList.get(idx);
                int cpStart = value.compareTo(entry.startValue);
                if (cpStart >= 0 && value.compareTo(entry.endValue) < 0) {
                    return idx;
                } else if (cpStart < 0) {
                    return getEntryByValue(opList, value, start, idx-1);
                } else {
                    return getEntryByValue(opList, value, idx+1, end);
                }
            }
            return -1;
		}

		public List<VoucherEntry> getSourceEntryList() {
			return entryList;
		}

		@Override
		public String toString() {
			return String.format("vouId: %d, groupSize: %d", vouId, groupSize);
		}

	}

}
