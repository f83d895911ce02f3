/*
 * Aggregates raw balance, balance-log and profit-and-loss voucher rows for an assist-dimension
 * balance report, then shapes the results into subtotal and total rows. Each row is resolved to
 * its account and top-level account, then keyed by its assist values, plus currency when currency
 * grouping is on. Outside export mode, keys admitted while fewer than showAssistLimit exist feed
 * sumUpService in full detail, and later keys feed quickTotalService for totals only. Rows held by
 * the optional aggregate cache reach sumUpService only when computeAggregateCache runs, so it must
 * precede computeSubTotalAndTotal or _listAllAssistSubtotals. calculateByAssist then arranges
 * subtotals under a category tree built by getTreeLevelSet.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.RateVO;
import kd.fi.gl.report.assistbalance.model.AccountDistinctKey;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.AssistTreeStyleVO;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances keep state across every fed row: the admitted subtotal keys, the export flags and a
 * memo of top-account keys. Of the shown methods, only computeSubTotalAndTotal clears anything,
 * and it clears only quickTotalService, at its end.
 */
public class AssistBalanceProcessor {

	/**
	 * for logging purpose.
	 */
	private static final Log LOG = LogFactory.getLog(AssistBalanceProcessor.class);
	
	/**
	 * ThreadCache key under which calculateByAssist stores the field name (item1 of
	 * assistFieldAndProps) of the assist that the tree style is built on.
	 */
	public static final String CACHE_KEY_TREE_ASSIST_FIELD = "_tree_assist_field";

	/**
	 * Id of the synthetic root that buildAssistTree adds when some category has parent 0. Subtotal
	 * merging and output skip it, and the category-tree pruning never removes it.
	 */
	private static final Long FAKE_GROUP_ROOT = 0L;

	private final MulOrgQPRpt qParam;

	/**
	 * Passed to every amount unit and amount row built in this class.
	 */
	private final Boolean isShowByDC;

	/**
	 * Used by processBalance, computeAggregateCache and subtractPLVoucher; processBalanceLog takes
	 * its own parameter of the same name instead.
	 */
	private final Boolean isShowOrigin;

	/**
	 * Ordered pairs of assist field name (item1) and assist property (item2). A position in this
	 * list is the same position in each key's assist value list, which is how getTreeAssistIndex
	 * picks the tree column. The constructor rejects an empty list.
	 */
	private final List<Tuple<String, String>> assistFieldAndProps;

	/**
	 * Maps org id to reporting-currency rate. It is read only when the query shows reporting
	 * currency, and an org without an entry yields a null rate.
	 */
	private final Map<Long, RateVO> orgRptRateMap;

	// accountIndex 用于帐号查找
	private final AccountIndex accountIndex;

	// 用于数据汇总
	private final BalanceSumUpService sumUpService;

	// 用于快速计算合计（超出限制行数的组合的合计计算）
	private final QuickTotalService quickTotalService;

	/**
	 * Subtotal keys admitted for on-screen detail; its size is the compose count compared with
	 * showAssistLimit. Keys are only ever added, so once the limit is reached the set stops
	 * growing. Outside export mode, later new keys then go to quickTotalService.
	 */
	private final Set<AssistSubtotalKey> limitedSubtotalKeys = new HashSet<>(1024);

	/**
	 * Used only in export mode. Non-final batches record here the admitted keys they fed, and the
	 * final batch skips rows whose key is recorded. A recorded key therefore takes rows from
	 * earlier batches only, while every other key takes rows from the final batch only.
	 */
	private final Set<AssistSubtotalKey> otherSubtotalKeys = new HashSet<>(1024);

	/**
	 * Set through setFinalDataSetBatch; only feedByRoute reads it, and only when exportAll is
	 * true.
	 */
	private boolean finalDataSetBatch;

	/**
	 * Set through setExportAll; it switches feedByRoute between export batching and preview
	 * routing by showAssistLimit. processBalance does not read it.
	 */
	private boolean exportAll;

	/**
	 * Null when the system property disables it. When present, processBalance offers raw rows to
	 * it first and aggregates directly only the rows it refuses.
	 */
	private final AssistBalanceAggregateCache aggregateRawBalanceCache;

	// 用于界面显示的辅助核算类型组合的限制大小
	private final int showAssistLimit;

	private int showRowSize = 0;

	// debug 用 行号
	private int _rowIndex;

	/**
	 * Builds the account relation map once and shares it: sumUpService is built on the map, and
	 * the AccountIndex is built with that same sumUpService. The index is then published to
	 * AssistBalanceContext, where getAccountDistinctKeyFromCache and _listAllAssistSubtotals later
	 * look it up. The aggregate cache is enabled by default.
	 */
	public AssistBalanceProcessor(final int showAssistLimit, MulOrgQPRpt qParam, boolean isShowByDC, boolean isShowOrigin,
			List<Tuple<String, String>> assistFieldAndProps, final AccountTreeModel accTreeModel) {
		Preconditions.checkArgument(!CollectionUtils.isEmpty(assistFieldAndProps));
		LOG.info("show assist size: {}", showAssistLimit);
		this.showAssistLimit = showAssistLimit;
		this.qParam = qParam;
		orgRptRateMap = qParam.getOrgCurRateMap();
		if (DebugTrace.enable()) {
			for (Entry<Long, RateVO> entry : orgRptRateMap.entrySet()) {
				LOG.info("orgRptRateMap: org[{}] -> RateVO: [{}]", entry.getKey(), entry.getValue());
			}
		}
		this.isShowByDC = isShowByDC;

		this.isShowOrigin = isShowOrigin;

		// 科目索引、汇总缓存
		Map<AccountTreeModel.OrgAccMidKey, AccountTreeModel.AccountParentRelation> accRelations = accTreeModel
				.toMap();
		LOG.info("load account size:" + accRelations.size());
		sumUpService = new BalanceSumUpService(accRelations);
		this.assistFieldAndProps = assistFieldAndProps;

		accountIndex = new AccountIndex(accTreeModel, qParam.isShowAccountFullName(), sumUpService);
		// 将账号索引保存到上下文环境变量中，以便于组件内各个类能方便获取
		AssistBalanceContext.get().setAccountIndex(accountIndex);

		// Boolean.parseBoolean yields true only for the text true in any letter case, so any other
		// property value, such as yes, disables the cache.
		boolean isEnableRawBalanceAggegateCache = Boolean.parseBoolean(AppHelper
				.getSystemProperty("fi.gl.report.assistbalance.aggegatecache.enable", "true"));
		aggregateRawBalanceCache = isEnableRawBalanceAggegateCache ? new AssistBalanceAggregateCache() : null;
		LOG.info("aggegatecache.enable =  {}", null != aggregateRawBalanceCache);

		// Fed with amounts for subtotal keys that were not admitted for detail.
		quickTotalService = new QuickTotalService(qParam);
	}

	/**
	 * 核心逻辑：处理科目余额数据
	 */
	public void processBalance(RawBalanceRow rawRow) {
		_rowIndex++;

		// 根据原始行中帐号ID，找到其名称和箭头科目的ID
		Long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
		AccountVO accountVO = accountIndex.getAccountVO(accId);

		// The subtotal key is built from the top-level account of accId rather than accId itself.
		// Rows on different child accounts under one top account therefore get their key from the
		// same account input.
		AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawRow.orgId, accId);
		AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawRow, accDistinctKey);

		// Three routes follow. An already admitted key aggregates in full. A new key aggregates in
		// full and is admitted if fewer than showAssistLimit keys exist. Otherwise the row goes to
		// quickTotalService. Example with a limit of 2 and admitted keys {A}: a row keyed B is
		// aggregated and B is admitted; a later row keyed C finds 2 keys and takes the quick path.
		boolean isInShow = (limitedSubtotalKeys.contains(assistSubtotalKey));

		if (isInShow) {

			if(null == aggregateRawBalanceCache) {
				AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
						rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

				AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());

				if (DebugTrace.enable()) {
					LOG.info(
							"detail_debug: processor: {}, compose key: {}, balanceKey {}, "
									+ "Amount: {} go to showin Process",
							this, assistSubtotalKey, balanceKey, balanceRow);
				}

				sumUpService.accept(balanceKey, balanceRow);
			} else {
				// A true result means the cache kept the row, and the row reaches sumUpService
				// only in computeAggregateCache. On false the row is aggregated at once, exactly
				// as in the cache-less branch.
				boolean isCacheSuccess = aggregateRawBalanceCache.push(rawRow);
				if(!isCacheSuccess) {
					AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
							rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

					AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());

					if (DebugTrace.enable()) {
						LOG.info(
								"detail_debug: processor: {}, aggregate cached, balanceKey {}, "
										+ "Amount: {} go to showin Process",
								this, balanceKey, balanceRow);
					}

					sumUpService.accept(balanceKey, balanceRow);
				}	
			}	
		} else {
			// The count is checked before the key is added at the end of this branch, so the key
			// that brings the count up to showAssistLimit is still admitted.
			if (getCurrentShowPageComposeCount() < showAssistLimit) {
				if(null ==aggregateRawBalanceCache) {
					AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
							rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

					AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());

					sumUpService.accept(balanceKey, balanceRow);

					// debug
					if (DebugTrace.enable()) {
						LOG.info(
								"detail_debug: processor: {}, compose key: {}, balanceKey {}, "
										+ "Amount: {} go to showin Process",
								this, assistSubtotalKey, balanceKey, balanceRow);
					}
				} else {
					boolean isCacheSuccess = aggregateRawBalanceCache.push(rawRow);
					if(!isCacheSuccess) {
						AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
								rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
						AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
						sumUpService.accept(balanceKey, balanceRow);
					}	
				}
	
				// Added after feeding, whether or not the cache took the row, so later rows with
				// this key take the isInShow branch.
				limitedSubtotalKeys.add(assistSubtotalKey);
			} else {
				// No AssistBalanceKey is built here. quickTotalService is fed the subtotal key
				// alone, without org, measure unit or comAssistVals.
				AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
				quickTotalService.accept(assistSubtotalKey, balanceRow);
				// debug
				if (DebugTrace.enable()) {
					LOG.info("detail_debug: processor: {}, compose key: {}, balanceKey {}, "
							+ "Amount: {} go to quick Process", this, assistSubtotalKey, assistSubtotalKey,
							balanceRow);
				}
			}
		}
	}
	
	/**
	 * Drains the aggregate cache into sumUpService, resolving each merged row's account and
	 * building its key and amounts the same way processBalance does. Call it after the last
	 * processBalance and before computeSubTotalAndTotal or _listAllAssistSubtotals, or the cached
	 * rows are left out. With the cache disabled it does nothing.
	 */
	public void computeAggregateCache() {
		if(null != aggregateRawBalanceCache) {
			Collection<RawBalanceRow> aggregatedRawRows = aggregateRawBalanceCache.listRowsAndClear();
			LOG.info("compute aggregate rawBalance cache sie: {}, merge times: {}, _outLimitTimes: {}",
					aggregatedRawRows.size(), aggregateRawBalanceCache.getMergeTimes(),
					aggregateRawBalanceCache.getOutLimitTimes());
			LOG.info("compute aggregate rawBalance cache :" + aggregatedRawRows.size());
			for (RawBalanceRow rawRow : aggregatedRawRows) {
				Long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
				AccountVO accountVO = accountIndex.getAccountVO(accId);

				AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
						rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

				AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());

				if (DebugTrace.enable()) {
					LOG.info("computeAggregateCache row: key - {}, row: {}", balanceKey, balanceRow);
				}

				sumUpService.accept(balanceKey, balanceRow);
			}
		}
	}

	/**
	 * Alternative result shape to computeSubTotalAndTotal. It runs the sum-up, subtotals the rows
	 * and indexes amounts by assist value list, then by top-account key. It then adds the quick
	 * subtotals into the same index. No sign adjustment, zero filtering or quickTotalService.clear
	 * happens here.
	 */
	public Map<List<Object>, Map<AccountDistinctKey, AssistBalanceAmountRow>> _listAllAssistSubtotals() {
		SubTotalCalculator subtotalCalculator = new SubTotalCalculator(qParam);
		sumUpService.executeSumUp();
		List<BalanceRow> showBalanceRows = sumUpService.collectAllAndClear();

		// 计算小计
		List<AssistBalanceSubtotal> showSubtotals = subtotalCalculator.calculateSubtotal(showBalanceRows);

		// 获取部门 核算组合 -> 每个科目下的余额的 索引方式，所以使用map进行缓存
		Map<List<Object>, Map<AccountDistinctKey, AssistBalanceAmountRow>> indexCache = new HashMap<>();
		for (AssistBalanceSubtotal subtotal : showSubtotals) {
			AssistBalanceKey balanceKey = subtotal.getSampleBalanceKey();
			List<Object> assists = balanceKey.getAssistValues();

			if (!indexCache.containsKey(assists)) {
				indexCache.put(assists, new HashMap<>());
			}

			// Detailed subtotals are indexed by the converted key of the sample key's account,
			// while quick entries use the account key stored in their subtotal key.
			AccountDistinctKey accNum = AssistBalanceContext.get().getAccountIndex()
					.getAccountVO(balanceKey.getAccountId()).convertTo();
			indexCache.get(assists).put(accNum, subtotal.getAmount());
		}

		Map<AssistSubtotalKey, AssistBalanceAmountRow> quickSubtotals = quickTotalService.getDimensionBalances();
		for (Entry<AssistSubtotalKey, AssistBalanceAmountRow> entry : quickSubtotals.entrySet()) {
			AccountDistinctKey accKey = entry.getKey().getAccountKey();
			List<Object> assists = entry.getKey().getAssistValues();
			if (!indexCache.containsKey(assists)) {
				indexCache.put(assists, new HashMap<>());
			}

			// If an assist list and account already hold a detailed amount, the quick entry throws
			// rather than overwriting it.
			if (null != indexCache.get(assists).get(accKey)) {
				String assistMsg = String.join(",",
						assists.stream().map(x -> String.valueOf(x)).collect(Collectors.toList()));
				throw new KDBizException(
						"assist: " + assistMsg + ", account number: " + accKey + " had existed, logic error");
			}

			indexCache.get(assists).put(accKey, entry.getValue());
		}

		return indexCache;
	}
	
	/**
	 * 汇总数据，过滤不需要展示数据，生成小计合计数据，将处理后的数据放入到计算结果中去
	 */
	public Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> computeSubTotalAndTotal(boolean isZeroAmtNoDisplay) {
		// 计算小计和合计
		SubTotalCalculator subtotalCalculator = new SubTotalCalculator(qParam);

		// Rows still held in the aggregate cache are missing from what is collected here unless
		// computeAggregateCache ran first.
		sumUpService.executeSumUp();
		List<BalanceRow> showBalanceRows = sumUpService.collectAllAndClear();

		// 提前处理数值正负
		showBalanceRows.stream().forEach(
				x -> x.getAmount().autoAdjustAmount(qParam.isShowDataByDC(), accountIndex.getAccountVO(x.getBalanceKey().getAccountId()).getDc())
		);

		// Filtering runs after the adjustment above, which used isShowDataByDC and each row's
		// account direction, so the zero tests see the adjusted amounts.
		List<BalanceRow> filteredBalanceRows = filterShowBalance(showBalanceRows, qParam.isNoZeroBalance(), isZeroAmtNoDisplay);

		if (DebugTrace.enable()) {
			for (BalanceRow balanceRow : filteredBalanceRows) {
				LOG.info("result subtotal item: {} - {}", balanceRow.getBalanceKey(), balanceRow.getAmount());
			}
		}

		// 计算小计
		List<AssistBalanceSubtotal> showSubtotals = subtotalCalculator.calculateSubtotal(filteredBalanceRows);
		LOG.info("collect assist compose {},  would generate {} page rows.", getCurrentShowPageComposeCount(),
				showSubtotals.stream().mapToInt(AssistBalanceSubtotal::estimateTargetRowCount).sum());

		// 根据小计计算合计，再与快速计算的合计合并
		List<AssistBalanceSubtotal> totals = subtotalCalculator.calculateTotalFromSubtotal(showSubtotals);
		// Quick totals are keyed by currency id, as the lookup by each total's currency below
		// shows.
		Map<Long, AssistBalanceAmountRow> quickTotalMap = quickTotalService.calculatedTotal();
		
		if (DebugTrace.enable()) {
			LOG.info("quick calculated total result as : {}", StringUtils
					.join(new Object[] { quickTotalMap.entrySet().stream().map(e -> e.getKey() + " [currency] -> " + e.getValue().toString())
							.collect(Collectors.toList()) }));
		}

		// 按币种分组时，快速计算的合计按币种合并到对应的合计中；否则整合在一起
		if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
			// With currency grouping, every quick total must find a detailed total in the same
			// currency, and each match is removed as it is merged. Example: totals in currencies 1
			// and 2 with quick entries for 1 and 3 merge entry 1, leave entry 3, and the check
			// below throws.
			for (AssistBalanceSubtotal total : totals) {
				Long currency = total.getSampleBalanceKey().getCurrencyId();
				if (quickTotalMap.containsKey(currency)) {
					AssistBalanceAmountRow quickAmount = quickTotalMap.remove(currency);
					total.getAmount().merge(quickAmount);
				}
			}
			// 如果这里还有没有被移除的，那就是logic error
			if (!quickTotalMap.isEmpty()) {
				throw new KDBizException(GLErrorCode.BIZ_ERR);
			}
		} else {
			// Without currency grouping and with no detailed total, each quick entry becomes a
			// Total row with an all-zero key and empty assist lists.
			if (totals.isEmpty()) {
				totals = new ArrayList<>(8);

				for (Entry<Long, AssistBalanceAmountRow> entry : quickTotalMap.entrySet()) {
					AssistBalanceSubtotal subtotal = new AssistBalanceSubtotal(SubtotalType.Total,
							new AssistBalanceKey(0L, 0L, 0L, 0L, new ArrayList<>(8), new ArrayList<>(8)),
							FastKey.EMPTY);
					subtotal.setAmount(entry.getValue());
					totals.add(subtotal);
				}
			} else {
				// Otherwise the code requires exactly one detailed total and at most one quick
				// entry, and merges the quick amount into that total. Any other shape fails the
				// precondition.
				Preconditions.checkState(((totals.size() == 1) && (quickTotalMap.size() <= 1)), "logic error");
				if (!quickTotalMap.isEmpty()) {
					AssistBalanceAmountRow amountRow = totals.get(0).getAmount();
					amountRow.merge(new ArrayList<>(quickTotalMap.values()).get(0), true);
				}
			}
		}

		// show page compose count 是实际上在界面上显示的小计所占行数
		int showPageComposeCnt = showSubtotals.size();
		// The log adds the combinations that went to quickTotalService to the shown count. The
		// quick service is cleared only after both its total map and this count have been read.
		int quickTotalComposeCnt = quickTotalService.getTotalComposeAmount();
		LOG.warn("real assist compose should be : {}, show page count: {}, quick total compose count: {}",
				showPageComposeCnt + quickTotalComposeCnt, showPageComposeCnt, quickTotalComposeCnt);
		
		quickTotalService.clear();
		
		return Tuple.create(showSubtotals, totals);
	}
	
	/**
	 * 按条件过滤需要展示的数据
	 * @param balanceRows   影响展示的小计/合计数据
	 * @param isNoZeroBalance  期初金额和期末金额全为0，且期间未发生变动的科目不显示
	 * @param isZeroAmtNoDisplay  未选币别时，币别金额等于0的不显示
	 */
	private static List<BalanceRow> filterShowBalance(List<BalanceRow> balanceRows, boolean isNoZeroBalance,
			boolean isZeroAmtNoDisplay) {
		if (DebugTrace.enable()) {
			LOG.info("options: isNoZeroBalance  - {}, isZeroAmtNoDisplay - {}", isNoZeroBalance, isZeroAmtNoDisplay);
		}

		// With neither option set, the same list instance is returned unfiltered. Otherwise a new
		// list keeps only the rows for which filterNoDisplay returns true.
		if (isNoZeroBalance || isZeroAmtNoDisplay) {

			if (DebugTrace.enable()) {

				for (BalanceRow balanceRow : balanceRows) {
					LOG.info("subtotal item: {} - {}", balanceRow.getBalanceKey(), balanceRow.getAmount());

				}
			}

			return balanceRows.stream().filter(x -> x.filterNoDisplay(isNoZeroBalance, isZeroAmtNoDisplay))
							  .collect(Collectors.toList());
		}

		return balanceRows;
	}

	/**
	 * 根据原始数据中的行，构建 标准金额列模型
	 * 
	 * @param rawRow
	 * @param isShowOrigin
	 * @param accountDC
	 * @return AssistBalanceAmountRow 单行数据
	 */
	public AssistBalanceAmountRow buildBalanceRow(RawBalanceRow rawRow, boolean isShowOrigin, int accountDC) {
		// The rate is looked up only when reporting currency is shown, and it is null for an org
		// missing from the map. The raw row's voucher entry count travels with the amounts.
		boolean isShowQty = qParam.isShowQty();
		RateVO rateVO = null;
		if (qParam.isShowRpt()) {
			rateVO = orgRptRateMap.get(rawRow.orgId);
		}
		AssistBalanceAmountRow row = new AssistBalanceAmountRow(isShowByDC, accountDC, isShowOrigin, isShowQty, rawRow,
				rateVO, rawRow.ventryCount);
		if (DebugTrace.enable()) {
			LOG.info("assistbalancerow: {}", row);
		}

		return row;
	}
	
	/**
	 * 处理余额日志数据
	 */
	public void processBalanceLog(RawBalanceRow rawRow, boolean isShowOrigin) {
		// The isShowOrigin parameter shadows the field of the same name, so the caller decides
		// whether origin amounts are built for log rows. Origin, local and quantity amounts are
		// each split into six facts by extractAmountFactorForBalanceLog before routing through
		// feedByRoute.
		_rowIndex++;
		// 年份
		int endPeriodYear = (int) PeriodUtil.getYear(qParam.getEndPeriod());

		// 根据原始行中帐号ID，找到其名称和箭头科目的ID
		long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
		// Unlike subtractPLVoucher, this always puts the raw measure unit and currency into the
		// key, whatever the quantity and currency options.
		AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,
				rawRow.measureUnitId, rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

		BalanceUnitVO originUnit = null;
		BalanceUnitVO qtyUnit = null;
		AccountVO accountVO = accountIndex.getAccountVO(accId);

		// 是否显示原币
		if (isShowOrigin) {
			BigDecimal debitFor = rawRow.debitfor;// 借方金额
			BigDecimal creditFor = rawRow.creditfor;// 贷方金额
			// 期初金额:将借减去贷的结果
			// 返回BigDecimal[0] debit, 借方金额（累计）;BigDecimal[1] credit, 贷方金额（累计）
			// BigDecimal[2] begin, 期初金额;BigDecimal[3] end, 期末金额
			// BigDecimal[4] yeardebit, 年借方金额;BigDecimal[5] yearcredit, 年贷方金额
			BigDecimal[] originAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitFor,
					creditFor);
			originUnit = new BalanceUnitVO(CurrencyType.Origin, isShowByDC, accountVO.getDc(), originAmountFacts[0],
					originAmountFacts[1], originAmountFacts[2], originAmountFacts[3], originAmountFacts[4],
					originAmountFacts[5]);
		}

		BigDecimal debitLocal = rawRow.debitlocal;
		BigDecimal creditLocal = rawRow.creditlocal;
		BigDecimal[] localAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitLocal,
				creditLocal);
		BalanceUnitVO localUnit = new BalanceUnitVO(CurrencyType.Local, isShowByDC, accountVO.getDc(),
				localAmountFacts[0], localAmountFacts[1], localAmountFacts[2], localAmountFacts[3],
				localAmountFacts[4], localAmountFacts[5]);

		// 如果需要显示数量金额式，增加相应的列信息
		if (qParam.isShowQty()) {
			BigDecimal debitQty = rawRow.debitqty;
			BigDecimal creditQty = rawRow.creditqty;
			BigDecimal[] qtyAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitQty,
					creditQty);
			qtyUnit = new BalanceUnitVO(CurrencyType.Qty, isShowByDC, accountVO.getDc(), qtyAmountFacts[0],
					qtyAmountFacts[1], qtyAmountFacts[2], qtyAmountFacts[3], qtyAmountFacts[4], qtyAmountFacts[5]);
		}

		RateVO rateVO = null;
		if (qParam.isShowRpt()) {
			rateVO = orgRptRateMap.get(balanceKey.getOrgId());
		}

		AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawRow.orgId, accId);
		AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawRow, accDistinctKey);
		AssistBalanceAmountRow amountRow = new AssistBalanceAmountRow(originUnit, localUnit, qtyUnit, rateVO,
				rawRow.ventryCount);

		// Log rows share feedByRoute with profit-and-loss voucher rows, so export batching applies
		// to both, whereas processBalance routes its own rows.
		feedByRoute(assistSubtotalKey, balanceKey, amountRow);
	}

	/**
	 * Export mode never admits keys or uses quickTotalService. A non-final batch feeds only keys
	 * already in limitedSubtotalKeys and records them, and the final batch feeds every key not
	 * recorded. Preview mode admits a new key while fewer than showAssistLimit are admitted, then
	 * feeds admitted keys in full and sends the rest to quick totals.
	 */
	private void feedByRoute(AssistSubtotalKey assistSubtotalKey, AssistBalanceKey balanceKey,
			AssistBalanceAmountRow amountRow) {

		// 导出用到
		if (exportAll) {
			if (finalDataSetBatch) {
				if (!otherSubtotalKeys.contains(assistSubtotalKey)) {
					sumUpService.accept(balanceKey, amountRow);
				}
			} else {
				if (limitedSubtotalKeys.contains(assistSubtotalKey)) {
					otherSubtotalKeys.add(assistSubtotalKey);
					sumUpService.accept(balanceKey, amountRow);
				}
			}
			// 界面预览
		} else {
			// 未超出限制的组合，加入界面显示
			if (getCurrentShowPageComposeCount() < showAssistLimit) {
				limitedSubtotalKeys.add(assistSubtotalKey);
			}

			if (limitedSubtotalKeys.contains(assistSubtotalKey)) {
				sumUpService.accept(balanceKey, amountRow);
			} else {
				quickTotalService.accept(assistSubtotalKey, amountRow);
			}
		}
	}

	/**
	 * Turns a profit-and-loss voucher row into amounts for feedByRoute. The measure unit enters
	 * the key only when quantities are shown, and the currency is dropped when isSynCurrency is
	 * on. Each amount unit is passed through adaptForPLVoucher.
	 */
	public void subtractPLVoucher(RawPLVoucherRow rawPLVouRow) {
		_rowIndex++;

		long accId = accountIndex.getAccountVOByOrgAndMid(rawPLVouRow.orgId, rawPLVouRow.accMid);
		AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawPLVouRow.orgId, accId,
				this.qParam.isShowQty() ? rawPLVouRow.measureUnitId : null,
				this.qParam.isSynCurrency() ? null : rawPLVouRow.currencyId, rawPLVouRow.comAssistVals,
				rawPLVouRow.assistValues);
		BalanceUnitVO originUnit = null;
		BalanceUnitVO qtyUnit = null;
		AccountVO accountVO = accountIndex.getAccountVO(accId);

		if (isShowOrigin) {
			// End is begin plus debit minus credit: for begin 100, debit 30 and credit 10 it is
			// 120. Local amounts and, when shown, quantities use the same formula.
			BigDecimal endFor = rawPLVouRow.vbeginfor.add(rawPLVouRow.vdebitfor.subtract(rawPLVouRow.vcreditfor));
			originUnit = new BalanceUnitVO(CurrencyType.Origin, isShowByDC, accountVO.getDc(), rawPLVouRow.vdebitfor,
					rawPLVouRow.vcreditfor, rawPLVouRow.vbeginfor, endFor, rawPLVouRow.yearvdebitfor,
					rawPLVouRow.yearvcreditfor);
			originUnit.adaptForPLVoucher();
		}

		BigDecimal endLocal = rawPLVouRow.vbeginlocal.add(rawPLVouRow.vdebitlocal.subtract(rawPLVouRow.vcreditlocal));
		BalanceUnitVO localUnit = new BalanceUnitVO(CurrencyType.Local, isShowByDC, accountVO.getDc(),
				rawPLVouRow.vdebitlocal, rawPLVouRow.vcreditlocal, rawPLVouRow.vbeginlocal, endLocal,
				rawPLVouRow.yearvdebitlocal, rawPLVouRow.yearvcreditlocal);
		localUnit.adaptForPLVoucher();

		if (this.qParam.isShowQty()) {
			BigDecimal endQty = rawPLVouRow.vbeginqty.add(rawPLVouRow.vdebitqty.subtract(rawPLVouRow.vcreditqty));
			qtyUnit = new BalanceUnitVO(CurrencyType.Qty, isShowByDC, accountVO.getDc(), rawPLVouRow.vdebitqty,
					rawPLVouRow.vcreditqty, rawPLVouRow.vbeginqty, endQty, rawPLVouRow.yearvdebitqty,
					rawPLVouRow.yearvcreditqty);
			qtyUnit.adaptForPLVoucher();
		}

		RateVO rateVO = null;
		if (this.qParam.isShowRpt()) {
			rateVO = (RateVO) this.orgRptRateMap.get(balanceKey.getOrgId());
		}

		AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawPLVouRow.orgId, accId);
		AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawPLVouRow, accDistinctKey);
		// The voucher entry count is passed negated, whereas processBalanceLog passes it
		// unchanged.
		AssistBalanceAmountRow amountRow = new AssistBalanceAmountRow(originUnit, localUnit, qtyUnit, rateVO,
				-rawPLVouRow.getVentryCount());

		feedByRoute(assistSubtotalKey, balanceKey, amountRow);
	}

	/**
	 * 按树形核算风格组织小计行，并在末尾追加合计行
	 */
	public List<AssistBalanceSubtotal> calculateByAssist(List<AssistBalanceSubtotal> accSubtotals,
			List<AssistBalanceSubtotal> totals, Optional<AssistTreeStyleVO> treeStyle, BalanceSubtotalSorter sorter) {
		
		// Totals get an empty category VO so that every returned row, totals included, carries
		// one.
		totals.forEach(x -> x.setAssistTreeCategoryVO(new AssistTreeCategoryVO()));

		List<AssistBalanceSubtotal> allSubtotals = new ArrayList<>(8);

		// Tree layout needs both subtotals and a style. Otherwise each subtotal is flattened
		// through collect() and the totals are appended.
		if (!accSubtotals.isEmpty() && treeStyle.isPresent()) {

			List<AssistBalanceSubtotal> rawSubtotals = new ArrayList<>(8);

			// step-0 :确定当前树形风格是针对哪个核算属性的风格
			int treeAssistIndex = getTreeAssistIndex(treeStyle.get().getAssistProp());

			ThreadCache.put(CACHE_KEY_TREE_ASSIST_FIELD, assistFieldAndProps.get(treeAssistIndex).item1);

			// step-1: 获取树形核算分类数据
			// 1-1: 根据accSubtotals，构建一个临时索引，key为树形风格所选核算，value为当前核算所命中的小计数据列表
			Map<Long, List<AssistBalanceSubtotal>> detailIdToSubtotalMap = new HashMap<>(8);
			// The value at treeAssistIndex must be a Long. Only this map's key set is used, and it
			// gives the distinct tree assist ids.
			for (AssistBalanceSubtotal subtotal : accSubtotals) {

				long assistId = (Long) subtotal.getSampleBalanceKey().getAssistValues().get(treeAssistIndex);
				detailIdToSubtotalMap.putIfAbsent(assistId, new ArrayList<>(8));
			}

			// 1-2: 获取以上数据明细对应的编码、名称
			Set<Long> assistIds = detailIdToSubtotalMap.keySet();
			// Number and name come from the style's entity for those ids. Ids the query does not
			// return are absent from the map, so getTreeLevelSet sees only the returned ones.
			DataSet _detailAssistInfoDS = QueryServiceHelper.queryDataSet(
					AssistBalanceProcessor.class.getName() + ".getDetailAssist", treeStyle.get().getEntityId(),
					"id,number,name", new QFilter("id", "in", assistIds).toArray(), null);
			Map<Long, Tuple<String, String>> assistIdNumNameMap = new HashMap<>(8);
			while (_detailAssistInfoDS.hasNext()) {
				Row row = _detailAssistInfoDS.next();
				assistIdNumNameMap.put(row.getLong("id"), new Tuple<>(row.getString("number"), row.getString("name")));
			}
			// 1-3: 获取列明细核算组 树形索引、levelSet/pathset信息
			Map<Long, AssistTreeCategoryVO> assistTreeInfoIndex = new HashMap<>(8);
			Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = getTreeLevelSet(treeStyle.get(),
					assistIdNumNameMap);

			if (assistTree.isPresent()) {

				// Indexes every category node, including the synthetic root.
				assistTree.get().preTravel(x -> assistTreeInfoIndex.put(x.getId(), x.getData()));

				Set<Long> assistIdWithCategory = assistTreeInfoIndex.keySet();
				// keySet is a live view of the HashMap, so this removal also drops the synthetic
				// root's entry from assistTreeInfoIndex.
				assistIdWithCategory.remove(FAKE_GROUP_ROOT);

				// 1-4: Table<FastKey, Long<columnAssist>, AssistBalanceSubtotal>
				// 其中rowKey为剔除列核算后的其他辅助核算组合的分组键，columnKey为列核算值，value为命中明细的小计
				// 没有分类信息的列核算，其小计直接作为叶子节点结果
				Table<FastKey, Long, AssistBalanceSubtotal> assistSubtotalTable = HashBasedTable.create();
				SubTotalCalculator subtotalCalculator = new SubTotalCalculator(this.qParam);
				// Row keys come from the account subtotal group function, applied to a copy of the
				// key with org 0 and the tree assist value set to null. Subtotals are therefore
				// grouped without regard to their tree assist value.
				Function<AssistBalanceKey, FastKey> accGroupFunc = subtotalCalculator.getSubtotalFunctionByAccount()
						.getGroupKeyFunc().get();

				for (AssistBalanceSubtotal subtotal : accSubtotals) {
					AssistBalanceKey originAssitKey = subtotal.getSampleBalanceKey();
					List<Object> excludedAssistValues = new ArrayList<>(2);
					Long assistId = null;
					// Copies the assist values with the tree position set to null, which keeps
					// list length and positions intact, and captures the tree assist id from that
					// position.
					for (int k = 0; k < originAssitKey.getAssistValues().size(); k++) {
						if (k != treeAssistIndex) {
							excludedAssistValues.add(originAssitKey.getAssistValues().get(k));
						} else {
							assistId = (Long) originAssitKey.getAssistValues().get(k);
							excludedAssistValues.add(null);
						}
					}
					if (assistId == null) {
						throw new KDBizException("logic error: the assistId can not be null.");
					}

					// An assist id with no node in the category tree bypasses the tree and becomes
					// a leaf row whose long number is its own number. Its number and name stay
					// null if the detail query did not return it.
					if (!assistIdWithCategory.contains(assistId)) {
						AssistTreeCategoryVO categoryVO = new AssistTreeCategoryVO();
						Tuple<String, String> numberAndName = assistIdNumNameMap.get(assistId);
						if (null != numberAndName) {
							categoryVO.setName(numberAndName.item2);
							categoryVO.setNumber(numberAndName.item1);
						}
						categoryVO.setLongNumber(categoryVO.getNumber());
						categoryVO.setIsLeaf(true);
						
						subtotal.setAssistTreeCategoryVO(categoryVO);
						rawSubtotals.add(subtotal);
					} else {
						AssistBalanceKey excludedTreeAssitKey = AssistBalanceKey.retrievalFromCacheOrBuild(0L,
								originAssitKey.getAccountId(), originAssitKey.getMeasureUnitId(),
								originAssitKey.getCurrencyId(), originAssitKey.getComAssistVals(),
								excludedAssistValues);

						assistSubtotalTable.put(accGroupFunc.apply(excludedTreeAssitKey), assistId, subtotal);
					}
				}

				Set<FastKey> excludeBalanceKeyGroupSet = assistSubtotalTable.rowKeySet();
				// Each group row gets its own copy of the category tree, so subtotals from
				// different groups are never merged together.
				for (FastKey groupKey : excludeBalanceKeyGroupSet) {
					Map<Long, AssistBalanceSubtotal> assistSubtotalMap = assistSubtotalTable.row(groupKey);

					// step-2：以第一步所获取到的树形分类数据结构作为二叉树节点进行移植，实际上需要确保每一行groupKey下，都是逻辑一致的
					// 不会遇到assistTree=null，但是上一步执行有正常结果的场景
					long rootAssistId = assistTree.get().getId();
					BiTreeNode<Long, AssistBalanceSubtotal> subtotalTree = new BiTreeNode<>(rootAssistId, null);
					Map<Long, BiTreeNode<Long, AssistBalanceSubtotal>> subtotalTreeIndex = new HashMap<>(8);
					subtotalTreeIndex.put(rootAssistId, subtotalTree);

					// Pre-order visits a parent before its children, so the parent node is already
					// in the index when quickSetParent runs.
					assistTree.get().preTravel(x -> {
						long assistId = x.getId();
						if (!subtotalTreeIndex.containsKey(assistId)) {
							BiTreeNode<Long, AssistBalanceSubtotal> newNode = new BiTreeNode<>(assistId, null);
							subtotalTreeIndex.put(assistId, newNode);
							newNode.quickSetParent(subtotalTreeIndex.get(x.getParentId()));
						}
					});

					// A column id should be a tree node, because it passed the
					// assistIdWithCategory test. A miss throws after logging the known ids.
					for (Entry<Long, AssistBalanceSubtotal> entry : assistSubtotalMap.entrySet()) {
						long assistId = entry.getKey();
						if (!subtotalTreeIndex.containsKey(assistId)) {
							LOG.info("subtotalTreeIndex all IDs:" + StringUtils.join(subtotalTreeIndex.keySet(), ","));
							throw new KDBizException(
									"maybe logic error: subtotalTreeIndex does not contain assistId:" + assistId);
						}
						subtotalTreeIndex.get(assistId).setData(entry.getValue());
					}

					long disTick = System.currentTimeMillis();
					// step-3: 由于存在多余节点的构造，所以需要将没有小计数据的节点删去,由于数据为空没有小计结果的节点肯定是叶子节点，所以可以安全删除
					// 否则整棵树不可能为空，因为提前已经判断了accSubtotals不为空
					// 删除无用节点会影响树的结构，更好的方式是对一颗完全二叉树进行后序遍历，删除自己孩子中的不必要的节点
					subtotalTree.postTravel(x -> {
						BiTreeNode<Long, AssistBalanceSubtotal> node = x;
						node.batchRemoveChild(c -> null == c.getData() && CollectionUtils.isEmpty(c.getChild()));
					});

					if (DebugTrace.enable()) {
						LOG.info("remove nonused nodes cost: {}.", System.currentTimeMillis() - disTick);
					}
					
					// step-4：执行后序遍历，进行小计合并
					subtotalTree.postTravel(_x -> {
						if (_x.getId() == FAKE_GROUP_ROOT) {
							return;
						}
						BiTreeNode<Long, AssistBalanceSubtotal> node = _x;
						if (!CollectionUtils.isEmpty(node.getChild())) {
							for (BiTreeNode<Long, AssistBalanceSubtotal> oneChild : node.getChild()) {
								if (null == node.getData()) {
									try {
										AssistBalanceSubtotal subtotalClone = oneChild.getData().clone();
										node.setData(subtotalClone);
										
									} catch (CloneNotSupportedException e) {
										throw new KDBizException("AssistBalanceSubtotal clone failed.");
									}
								} else {
									node.getData().merge(oneChild.getData());
								}
							}
						}
					});

					// step-5: 对二叉树执行前序遍历，可得到所有节点的顺序，同时按照先父后子的顺序，进行父子点绑定
					subtotalTree.preTravel(x -> {
						if (!FAKE_GROUP_ROOT.equals(x.getId())) {
							rawSubtotals.add(x.getData());
						}
						if (null != x.getData()) {
							x.getChild()
									.forEach(c -> c.getData().setParentPoint(x.getData()));
						}
						if (null != x.getData()) {
							AssistBalanceSubtotal subtotal = x.getData();
							long assistId = x.getId();
							subtotal.setAssistTreeCategoryVO(assistTreeInfoIndex.get(assistId));
						}
					});
				}

				// With FollowLevel every level is kept. Otherwise only rows whose category level
				// is null or at most the style's specific level are output.
				boolean isFollowLevel = AssistShowType.FollowLevel.getValue() == treeStyle.get().getShowType();
				int levelThreshold = isFollowLevel ? Integer.MAX_VALUE : treeStyle.get().getSpecificLevel();

				// Sorting runs over the tree rows of all groups together with the leaf rows for
				// assist ids that have no category.
				List<AssistBalanceSubtotal> sortedAccSubtotals = sorter.executeForTreeStyle(rawSubtotals, treeAssistIndex,
						assistTree.get(), !this.qParam.isSynCurrency());

				for (AssistBalanceSubtotal accSubtotal : sortedAccSubtotals) {
					if (null == accSubtotal.getAssistTreeCategoryVO().getLevel()
							|| accSubtotal.getAssistTreeCategoryVO().getLevel() <= levelThreshold) {
						allSubtotals.addAll(accSubtotal.collect());
					}

					// The limit is checked after adding, and collect() may add several rows, so
					// the result can exceed showAssistLimit. At 4 rows with a limit of 5, a
					// subtotal that collects 3 rows ends the loop at 7.
					if (allSubtotals.size() >= this.showAssistLimit) {
						break;
					}
				}

			} else {

				// getTreeLevelSet found no categories, so subtotals are flattened without tree
				// data.
				LOG.warn("No available tree style to use.");
				allSubtotals.addAll(
						accSubtotals.stream().flatMap(x -> x.collect().stream()).collect(Collectors.toList()));
			}

		} else {
			allSubtotals.addAll(accSubtotals.stream().flatMap(x -> x.collect().stream()).collect(Collectors.toList()));
		}

		// Totals always come last, after any tree or flat rows.
		allSubtotals.addAll(totals);
		return allSubtotals;
	}

	/**
	 * Returns the first position whose property equals assistProp. A missing property throws, so
	 * the style must name one of the queried assists.
	 */
	private int getTreeAssistIndex(String assistProp) {
		for (int i = 0; i < assistFieldAndProps.size(); i++) {
			Tuple<String, String> item = assistFieldAndProps.get(i);
			if (item.item2.equals(assistProp)) {
				return i;
			}
		}

		throw new KDBizException("logic error, can not find assist index by prop:" + assistProp);
	}
	
	/**
	 * 提取发生额
	 * @param period
	 * @param endPeriodYear
	 * @param debitAmount
	 * @param creditAmount
	 * @return 借方、贷方、期初、期末、本年借方、本年贷方
	 */
	private BigDecimal[] extractAmountFactorForBalanceLog(long period, int endPeriodYear, BigDecimal debitAmount,
			BigDecimal creditAmount) {
		// Debit and credit count only for periods from the start period through the end period.
		// The year amounts copy them only when the period's year equals the end period's year. For
		// an in-range period in the end year with debit 80 and credit 30, this gives debit 80,
		// credit 30, end 50 and year amounts 80 and 30. A period after the end period gives zero
		// debit, credit, end and year amounts.
		BigDecimal debit = BigDecimal.ZERO;
		BigDecimal credit = BigDecimal.ZERO;
		// 处于期间范围内，才记录借贷发生额
		if ((period >= qParam.getStartPeriod()) && (period <= qParam.getEndPeriod())) {
			debit = debitAmount;
			credit = creditAmount;
		}

		BigDecimal yearDebit = BigDecimal.ZERO;
		BigDecimal yearCredit = BigDecimal.ZERO;
		// 与结束期间同年，才记录当年借贷发生额
		if (((int) PeriodUtil.getYear(period) == endPeriodYear)) {
			yearDebit = debit;
			yearCredit = credit;
		}

		BigDecimal diff = debit.subtract(credit);
		BigDecimal begin = BigDecimal.ZERO;
		if (period < qParam.getStartPeriod()) {
			begin = diff;
		}
		BigDecimal end = diff;

		return new BigDecimal[] { debit, credit, begin, end, yearDebit, yearCredit };
	}

	/**
	 * True for a non-null style that has a category.
	 */
	private static volatile Predicate<AssistTreeStyleVO> isMulTree = x -> (null != x && null != x.getCategory());

	/**
	 * Names the entity that links details to their groups by appending groupdetail to the style's
	 * entity id.
	 */
	private static String buildGroupDetailEntity(String entityId) {
		return entityId + "groupdetail";
	}

	/**
	 * 根据树形显示风格，获取按层级分层组织的所有核算id
	 * 
	 * @param treeStyle
	 * @param usedAssistInfoMap
	 * @return
	 */
	private Optional<BiTreeNode<Long, AssistTreeCategoryVO>> getTreeLevelSet(AssistTreeStyleVO treeStyle,
			Map<Long, Tuple<String, String>> usedAssistInfoMap) {
		// Only ids returned by the number and name query in calculateByAssist are placed in the
		// tree.
		Set<Long> usedAssistIds = usedAssistInfoMap.keySet();
		String entityId = treeStyle.getEntityId();

		// For entities listed in FlexUtils.specialEntity, the structure comes from the mapped
		// structure entity filtered by view, using view 1 when no view id is found. The used ids
		// themselves and all their ancestors become nodes.
		if (FlexUtils.specialEntity.contains(entityId)) {
			String orgFuncId = SubsiDiaryHelper.getOrgViewId("1", entityId, treeStyle.getAssistProp());
			QFilter fview = new QFilter("view", "=", orgFuncId == null ? 1L : Long.parseLong(orgFuncId));
			String selStructure = "org treeid,parent treeparent,longnumber,level treelevel,isleaf";
			DataSet orgStructureDS = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.queryStructTree",
					FlexUtils.specialEntityMap.get(entityId), selStructure, new QFilter[] { fview }, null);

			Map<Long, AssistTreeCategoryVO> orgInfoMap = new HashMap<>(8);
			Map<Long, Long> orgToParentMap = new HashMap<>(8);
			while (orgStructureDS.hasNext()) {
				Row row = orgStructureDS.next();
				AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
				vo.setId(row.getLong("treeid"));
				vo.setParent(row.getLong("treeparent"));
				vo.setLongNumber(row.getString("longnumber"));
				vo.setLevel(row.getInteger("treelevel"));
				vo.setIsLeaf(row.getBoolean("isleaf"));
				orgInfoMap.put(vo.getId(), vo);

				orgToParentMap.put(vo.getId(), vo.getParent());
			}

			// 检索供使用的组织，包括父组织和本身
			Map<Long, AssistTreeCategoryVO> availableOrgs = new HashMap<>(8);
			// Both maps are filled from the same rows, so each upward walk ends at the first id
			// without a structure row. Every id passed on the way is kept once.
			for (long usedOrgId : usedAssistIds) {
				Long curOrgId = usedOrgId;
				while (null != curOrgId) {
					AssistTreeCategoryVO info = orgInfoMap.get(curOrgId);
					if (!availableOrgs.containsKey(curOrgId) && null != info) {
						availableOrgs.put(curOrgId, info);
					}
					curOrgId = orgToParentMap.get(curOrgId);
				}
			}

			Set<Long> orgIds = availableOrgs.values().stream().map(x -> x.getId()).collect(Collectors.toSet());
			String selOrg = "name treename,number treenumber,id";
			// Names and numbers are written into the VOs shared with availableOrgs, so the tree
			// data built below carries them.
			DataSet orgDetailSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, selOrg,
					new QFilter("id", "in", orgIds).toArray(), null);
			while (orgDetailSet.hasNext()) {
				Row row = orgDetailSet.next();
				long orgId = row.getLong("id");
				AssistTreeCategoryVO categoryVO = orgInfoMap.get(orgId);
				categoryVO.setName(row.getString("treename"));
				categoryVO.setNumber(row.getString("treenumber"));
			}
			
			Map<Long, BiTreeNode<Long, AssistTreeCategoryVO>> assistCategoryTreeIndex = new HashMap<>(8);
			Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree;
			if (!availableOrgs.isEmpty()) {
				Map<Long, AssistTreeCategoryVO> categoryIndex = availableOrgs.values().stream()
						.collect(Collectors.toMap(x -> x.getId(), x -> x));
				assistTree = Optional.of(buildAssistTree(availableOrgs.values()));
				assistTree.get().preTravel(x -> {
					x.setData(categoryIndex.get(x.getId()));
					assistCategoryTreeIndex.put(x.getId(), x);
				});
			} else {
				assistTree = Optional.empty();
			}
			if (DebugTrace.enable()) {
				LOG.info("assit_category_details："
						+ String.join("\n",
								assistCategoryTreeIndex.entrySet().stream()
										.map(x -> String.format("assistId: %s -> category: %s", x.getKey(),
												x.getValue()))
										.collect(Collectors.toList())));
			}
			return assistTree;

		} else if (null != treeStyle.getCategory()) {

			// Inside this branch the style is non-null and has a category, so the predicate holds
			// and the query always targets the group entity.
			if(isMulTree.test(treeStyle)) {
				entityId = entityId + "group";
			}
			
			Long standardId = treeStyle.getCategory();
			// Loads every group of the standard and marks each as non-leaf. Collectors.toMap below
			// throws if a group id repeats.
			String groupSelectFields = "id treeid,parent treeparent,name treename,number treenumber,longnumber,level treelevel";
			DataSet groupDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, groupSelectFields,
					new QFilter("standard", "=", standardId).toArray(), null);

			if (DebugTrace.enable()) {
				LOG.info("query tree category info with: entityId: {}, group fields: {}, standard id:{}", entityId,
						groupSelectFields, standardId);
			}

			List<AssistTreeCategoryVO> assistGroupVOs = new ArrayList<>(8);
			while (groupDS.hasNext()) {
				Row row = groupDS.next();
				AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
				vo.setId(row.getLong("treeid"));
				vo.setParent(row.getLong("treeparent"));
				vo.setName(row.getString("treename"));
				vo.setNumber(row.getString("treenumber"));
				vo.setLongNumber(row.getString("longnumber"));
				vo.setLevel(row.getInteger("treelevel"));
				vo.setIsLeaf(false);
				assistGroupVOs.add(vo);
			}

			Map<Long, AssistTreeCategoryVO> categoryIndex = assistGroupVOs.stream()
					.collect(Collectors.toMap(x -> x.getId(), x -> x));
			Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = Optional.empty();

			if (!assistGroupVOs.isEmpty()) {

				assistTree = Optional.of(buildAssistTree(assistGroupVOs));

				Map<Long, BiTreeNode<Long, AssistTreeCategoryVO>> assistCategoryTreeIndex = new HashMap<>(8);
				assistTree.get().preTravel(x -> {
					x.setData(categoryIndex.get(x.getId()));
					assistCategoryTreeIndex.put(x.getId(), x);
				});
				if (DebugTrace.enable()) {
					LOG.info("assit_category_details："
							+ String.join("\n",
									assistCategoryTreeIndex.entrySet().stream()
											.map(x -> String.format("assistId: %s -> category: %s", x.getKey(),
													x.getValue()))
											.collect(Collectors.toList())));
				}
				
				// The detail property is the second underscore-separated part of the entity id, so
				// an id x_y filters the link entity on property y.
				String detailPropName = treeStyle.getEntityId().split("_")[1];
				QFilter standardIdQfilter = new QFilter("standard", "=", standardId);
				
				
				//按照usedAssistIds分批查询明细所属分类，每批999个，将明细挂到对应分类节点下
				Lists.partition(new ArrayList<>(usedAssistIds), 999).forEach(detailIds -> {
					QFilter detailIdsQfilter = new QFilter(detailPropName, "in", detailIds);
					DataSet detailGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "groupdetail", 
							buildGroupDetailEntity(treeStyle.getEntityId()), "group, "+ detailPropName + " detail"
							, new QFilter[]{standardIdQfilter, detailIdsQfilter}, null);
					
					if(DebugTrace.enable()) {
						LOG.info("processing category with standard ID: {} on detail ids: {}", standardId, detailIds);
						DataSetHelper.logDataSet("detail_with_category_dataset", detailGroupDs);
					}
					
					while (detailGroupDs.hasNext()) {
						Row detailGroupRow = detailGroupDs.next();
						long detailId = detailGroupRow.getLong("detail");
						long groupId = detailGroupRow.getLong("group");
						
						//查询category对应所属二叉树(二叉树带数据)
						BiTreeNode<Long, AssistTreeCategoryVO> parentNode = assistCategoryTreeIndex.get(groupId);
						if(null == parentNode) {
							//if the node of tree is missing, maybe there is a logic error.
							LOG.warn("assit_category_details："
									+ String.join("\n",
											assistCategoryTreeIndex.entrySet().stream()
													.map(x -> String.format("assistId: %s -> category: %s", x.getKey(),
															x.getValue()))
													.collect(Collectors.toList())));
							LOG.warn("failed to get assist category info by assist:" +groupId);
							continue;
						}else {
							// Each linked detail becomes a leaf under its group, with long number
							// and level derived from the group. Example: group long number 01.02
							// at level 2 with detail number D7 gives 01.02.D7 at level 3. The
							// detail ids come from usedAssistInfoMap's keys, so its number and
							// name are found.
							AssistTreeCategoryVO categoryVO = new AssistTreeCategoryVO();
							categoryVO.setId(detailId);
							categoryVO.setParent(groupId);
							
							Tuple<String, String> numberAndName = usedAssistInfoMap.get(detailId);
							categoryVO.setName(numberAndName.item2);
							categoryVO.setNumber(numberAndName.item1);
							
							AssistTreeCategoryVO parentCategoryVO = parentNode.getData();
							categoryVO.setLongNumber(parentCategoryVO.getLongNumber() + "." + categoryVO.getNumber());
							categoryVO.setLevel(parentCategoryVO.getLevel()+1);
							categoryVO.setIsLeaf(true);
							
							BiTreeNode<Long, AssistTreeCategoryVO> newNode = new BiTreeNode<Long, AssistTreeCategoryVO>(detailId, categoryVO);
							newNode.quickSetParent(parentNode);
						}//end else
						
					}//end while
				});
				
				long tick = System.currentTimeMillis();
				// Post-order removes groups left with no children, so a group emptied by the
				// removal of its subgroups goes too. Detail leaves and the synthetic root stay.
				// The root test comes first because the root may have no category data.
				assistTree.get().postTravel(x -> {
					BiTreeNode<Long, AssistTreeCategoryVO> node = x;
					node.batchRemoveChild(c -> !FAKE_GROUP_ROOT.equals(c.getId()) && !c.getData().getIsLeaf() && CollectionUtils.isEmpty(c.getChild()));
				});
				
				if (DebugTrace.enable()) {
					LOG.info("remove assist tree node in last cycle cost: {}", System.currentTimeMillis() - tick);
					
					LOG.info("assist_tree_as: \n" + assistTree.get().showFormatTree("\n"));
				}
			}
			return assistTree;

		} else {
			// Without a category, the tree is built from the assist records themselves. The used
			// ids are queried first, then their parents, level by level, until no positive parent
			// ids remain, and the first VO seen for each id is kept.
			Map<Long, AssistTreeCategoryVO> allCategories = new HashMap<>(8);
			Set<Long> parentAssistIds = usedAssistIds;
			int cycle = 0;
			while (!parentAssistIds.isEmpty()) {
				Tuple<List<AssistTreeCategoryVO>, Set<Long>> oneCategoryResult = queryParentCategoryInfo(entityId,
						parentAssistIds);
				for (AssistTreeCategoryVO vo : oneCategoryResult.item1) {
					if (!allCategories.containsKey(vo.getId())) {
						allCategories.put(vo.getId(), vo);
					}
				}
				parentAssistIds = oneCategoryResult.item2;
				// cycle is tested before it is incremented, so the break happens on the 2002nd
				// pass.
				if (cycle++ > 2000) {
					LOG.error("loop cycle exceed max times, abort");
					break;
				}
			}

			Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = Optional.empty();

			if (!allCategories.isEmpty()) {
				assistTree = Optional.of(buildAssistTree(allCategories.values()));
				assistTree.get().preTravel(x -> {
					x.setData(allCategories.get(x.getId()));
				});
			}

			return assistTree;
		}
	}

	/**
	 * 查询指定的核算属性的上级分类
	 * 
	 * @param entityId
	 * @param assistIds
	 * @return t1 - 上级分类集合； 2 - 供进一步查找的上级分类ID
	 */
	private Tuple<List<AssistTreeCategoryVO>, Set<Long>> queryParentCategoryInfo(String entityId,
			Set<Long> assistIds) {
		// Runs one query for all given ids. Parent ids of 0 or less are not returned for further
		// lookup, which ends the upward walk at top-level records.
		String selectFields = "id treeid,parent treeparent,name treename,number treenumber,longnumber,level treelevel,isleaf";
		DataSet groupDS = QueryServiceHelper.queryDataSet("queryParentCategoryInfo", entityId, selectFields,
				new QFilter("id", "in", assistIds).toArray(), null);

		List<AssistTreeCategoryVO> assistGroupVOs = new ArrayList<>(8);
		Set<Long> parentIds = new HashSet<>(8);
		while (groupDS.hasNext()) {
			Row row = groupDS.next();
			AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
			vo.setId(row.getLong("treeid"));
			long parentId = row.getLong("treeparent");
			vo.setParent(parentId);

			if (parentId > 0) {
				parentIds.add(parentId);
			}

			vo.setName(row.getString("treename"));
			vo.setNumber(row.getString("treenumber"));
			vo.setLongNumber(row.getString("longnumber"));
			vo.setLevel(row.getInteger("treelevel"));
			vo.setIsLeaf(row.getBoolean("isleaf"));
			assistGroupVOs.add(vo);
		}

		return Tuple.create(assistGroupVOs, parentIds);
	}

	private BiTreeNode<Long, AssistTreeCategoryVO> buildAssistTree(Collection<AssistTreeCategoryVO> assistGroupVOs) {
		// Categories whose parent is 0 get a synthetic root with id 0 and no parent, which joins
		// them into one tree. Any build failure is logged with the relations and rethrown as a
		// business error.
		List<BiTreeNode.TreeNodeRelation<Long>> treeRelations = assistGroupVOs.stream()
				.map(x -> new BiTreeNode.TreeNodeRelation<>(x.getId(), x.getParent())).collect(Collectors.toList());
		if (treeRelations.stream().anyMatch(x -> 0L == x.getParent())) {
			treeRelations.add(new BiTreeNode.TreeNodeRelation<>(0L, null));
		}
		BiTreeNode<Long, AssistTreeCategoryVO> assistTree = null;
		try {
			assistTree = BiTreeNode.quickBuildTree(treeRelations, AssistTreeCategoryVO.class);
		} catch (Exception e) {
			LOG.error("failed to build assist tree category info:" + e.getMessage(), e);
			LOG.error("treeRelations as below:" + treeRelations);
			throw new KDBizException(
					"there is possible that there is dirty data on assist category, please check monitor log.");
		}
		return assistTree;
	}

	/**
	 * Memoizes the top-account key by account id (row) and org id (column). Entries are filled on
	 * first use and never cleared.
	 */
	private Table<Long, Long, AccountDistinctKey> accountTopAccCache = HashBasedTable.create();

	/**
	 * Reads the AccountIndex from AssistBalanceContext, which the constructor set to this
	 * processor's index. It finds the top account for the org and converts that account's VO to
	 * the distinct key.
	 */
	private AccountDistinctKey getAccountDistinctKeyFromCache(long orgId, long accId) {
		AccountDistinctKey accDistinctKey = accountTopAccCache.get(accId, orgId);
		if (null == accDistinctKey) {
			AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
			long topAccId = accountIndex.getTopAccountId(orgId, accId);

			accDistinctKey = accountIndex.getAccountVO(topAccId).convertTo();
			accountTopAccCache.put(accId, orgId, accDistinctKey);
		}
		return accDistinctKey;
	}

	/**
	 * 构建 核算分组键
	 * 
	 * @param rawBalanceRow
	 * @param accDistinctKey
	 * @return
	 */
	private AssistSubtotalKey buildAssistSubtotalKey(RawBalanceRow rawBalanceRow, AccountDistinctKey accDistinctKey) {
		// Currency joins the key only when currency grouping is on. Without it, rows that differ
		// only in currency build their key from the same inputs.
		if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
			return AssistSubtotalKey.retrievalFromCacheOrBuild(rawBalanceRow.assistValues, accDistinctKey,
					rawBalanceRow.currencyId);
		}
		return AssistSubtotalKey.retrievalFromCacheOrBuild(rawBalanceRow.assistValues, accDistinctKey, null);
	}

	/**
	 * Profit-and-loss voucher rows follow the same currency rule.
	 */
	private AssistSubtotalKey buildAssistSubtotalKey(RawPLVoucherRow rawPLVoucherRow, AccountDistinctKey accDistinctKey) {
		if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
			return AssistSubtotalKey.retrievalFromCacheOrBuild(rawPLVoucherRow.assistValues, accDistinctKey,
					rawPLVoucherRow.currencyId);
		}
		return AssistSubtotalKey.retrievalFromCacheOrBuild(rawPLVoucherRow.assistValues, accDistinctKey, null);
	}

	public int getCurrentShowPageComposeCount() {
		return limitedSubtotalKeys.size();
	}

	/**
	 * Set this before rows are fed, since feedByRoute reads it for each row.
	 */
	public void setExportAll(boolean exportAll) {
		this.exportAll = exportAll;
	}

	/**
	 * feedByRoute reads this for each row in export mode, so set it before feeding the last batch.
	 */
	public void setFinalDataSetBatch(boolean finalDataSetBatch) {
		this.finalDataSetBatch = finalDataSetBatch;
	}
}
