/*
 * Builds subsidiary-ledger report rows from opening balances and voucher rows.
 * calculateWithPeriodBegin buckets vouchers by group key and period, then walks each opening row
 * through the periods in periodMap while keeping running balances. After each period it appends a
 * period-total row from getPeriodDataRow and a year-to-date row from getYearDataRow, and at the
 * end showByAccountDc re-signs every ending balance. The running values live on one cloned opening
 * row per group, so the period loop must finish before showByAccountDc changes any signs.
 * groupBalance separately folds rows that share a group key, and clearCustomParam restores flex
 * filter values and re-caches the query parameter.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

public class ReportBalanceUtil {

	/**
	 * Key under which the query's custom parameter map holds the QueryParamRpt read by
	 * calculateWithPeriodBegin; the other keys below are not read by this class's methods.
	 */
	public static final String QUERY_PARAM_RPT = "queryParamRpt";
	public static final String ACCT_MID2ID_MAP = "acctMID2IDMap";
	public static final String ACCT_ID2MID_MAP = "acctID2MIDMap";
	public static final String ACCT_MAP = "acctMap";
	public static final String ASSTYPENAME_LIST = "assTypenameList";

	public static List<SubsidiaryRow> calculateWithPeriodBegin(ReportQueryParam param, List<SubsidiaryRow> beginList, List<SubsidiaryRow> voucherList) {
		List<SubsidiaryRow> resultList = new LinkedList<>();
		// Result buckets keyed by group key and period id; each cell holds either the opening row
		// or one period's voucher rows followed by its two total rows.
		Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
		Table<String, Long, List<SubsidiaryRow>> voucherTable = HashBasedTable.create();
		QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get(QUERY_PARAM_RPT);
		// Periods to report, keyed by id; the loop below visits them in this map's iteration
		// order, which decides how the year-to-date rows chain.
		Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get("periodMap");
		// Groups voucher rows by group key and period so that one lookup fetches a period's
		// entries, e.g. two rows with key A in period 7 share one list.
		voucherList.stream().forEach(x -> {
			List<SubsidiaryRow> voucherRows = voucherTable.get(x.getGroupKey(), x.getPeriodId());
			if (CollectionUtils.isNotEmpty(voucherRows)) {
				voucherRows.add(x);
			} else {
				voucherRows = new LinkedList<>();
				voucherRows.add(x);
				voucherTable.put(x.getGroupKey(), x.getPeriodId(), voucherRows);
			}
		});
		beginList.forEach(row -> {
			// preYearDataRow is declared once per opening row, so year-to-date chaining restarts
			// for each group.
			SubsidiaryRow beginDataRow, periodDataRow, yearDataRow, preYearDataRow = null, voucherRow;
			List<SubsidiaryRow> voucherRows;

			subsidiaryTable.put(row.getGroupKey(), row.getPeriodId(), Collections.singletonList(row));
			// The clone carries the running totals across periods and leaves the original opening
			// row unchanged in the result.
			beginDataRow = (SubsidiaryRow) row.clone();
			for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
				// Resets the per-period amounts so the total rows built below reflect only this
				// period; year amounts are reset only when the period's year differs from the
				// opening row's year.
				beginDataRow.clearBalanceAmount();
				if (!Objects.equals(beginDataRow.getPeriodYear(), subsidiaryPeriod.getPeriodyear())) {
					beginDataRow.clearBalanceYearAmount();
				}
				voucherRows = voucherTable.get(row.getGroupKey(), subsidiaryPeriod.getPeriod());
				if (CollectionUtils.isEmpty(voucherRows)) {
					// With the no-zero option, a period without vouchers gets no total rows and
					// does not become preYearDataRow.
					if (qpRpt.isNoZeroSumAmount()) {
						continue;
					}
					voucherRows = new LinkedList<>();
				}
				// The stored list is the same one that later receives the total rows, so the cell
				// ends with the vouchers followed by the totals.
				subsidiaryTable.put(row.getGroupKey(), subsidiaryPeriod.getPeriod(), voucherRows);
				// Sorting by voucher key fixes the order in which the running balance is
				// accumulated.
				voucherRows.sort(Comparator.comparing(SubsidiaryRow::getVoucherKey));
				for (int i = 0; i < voucherRows.size(); i++) {
					voucherRow = voucherRows.get(i);
					voucherRow.setAccountName(beginDataRow.getAccountName());
					// 数量&数量方向
					beginDataRow.setDebitQty(beginDataRow.getDebitQty().add(voucherRow.getDebitQty()));
					beginDataRow.setCreditQty(beginDataRow.getCreditQty().add(voucherRow.getCreditQty()));
					// 本币余额
					beginDataRow.setDebitLocal(beginDataRow.getDebitLocal().add(voucherRow.getDebitLocal()));
					beginDataRow.setCreditLocal(beginDataRow.getCreditLocal().add(voucherRow.getCreditLocal()));
					// Running balance: each voucher row is overwritten with the cumulative ending
					// amount, e.g. an opening endLocal of 100 with vouchers of 30 then -10 shows
					// 130, then 120.
					beginDataRow.setEndLocal(beginDataRow.getEndLocal().add(voucherRow.getEndLocal()));
					voucherRow.setEndLocal(beginDataRow.getEndLocal());
					// 原币余额
					beginDataRow.setDebitFor(beginDataRow.getDebitFor().add(voucherRow.getDebitFor()));
					beginDataRow.setCreditFor(beginDataRow.getCreditFor().add(voucherRow.getCreditFor()));
					beginDataRow.setEndFor(beginDataRow.getEndFor().add(voucherRow.getEndFor()));
					voucherRow.setEndFor(beginDataRow.getEndFor());
					// 数量余额
					beginDataRow.setEndQty(beginDataRow.getEndQty().add(voucherRow.getEndQty()));
					voucherRow.setEndQty(beginDataRow.getEndQty());
				}
				//本期合计
				periodDataRow = getPeriodDataRow(beginDataRow, subsidiaryPeriod);
				voucherRows.add(periodDataRow);
				//本年累计
				yearDataRow = getYearDataRow(beginDataRow, subsidiaryPeriod, preYearDataRow);
				voucherRows.add(yearDataRow);
				// Only periods that produced rows update preYearDataRow, which the next period's
				// year-to-date row builds on.
				preYearDataRow = yearDataRow;
			}
		});
		subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));
		// Direction handling runs last because it rewrites endLocal and the other ending values
		// that the accumulation above depends on.
		resultList.stream().forEach(x -> showByAccountDc(x, qpRpt));
		return resultList;
	}

	/**
	 * Copies the running row as the period-total row, tagged with ROW_TYPE_PERIOD and the period's
	 * id, year and end date; quantities are zeroed so the total row shows no quantity.
	 */
	private static SubsidiaryRow getPeriodDataRow(SubsidiaryRow beginDataRow, SubsidiaryPeriod subsidiaryPeriod) {
		SubsidiaryRow periodDataRow = (SubsidiaryRow) beginDataRow.clone();
		periodDataRow.setRowtype(SubLedgerConst.ROW_TYPE_PERIOD);
		periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
		periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
		periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
		periodDataRow.setBookedDateStr("z");
		periodDataRow.setVoucherDesc(ResManager.loadKDString("本期合计", "ReportRowType_2", "fi-gl-common"));
		periodDataRow.setDebitQty(BigDecimal.ZERO);
		periodDataRow.setCreditQty(BigDecimal.ZERO);
		periodDataRow.setEndQty(BigDecimal.ZERO);
		return periodDataRow;
	}

	/**
	 * The year-to-date row is this period's debit and credit plus the previous year-to-date row
	 * when that row falls in the same year. When there is no previous row, the opening row's year
	 * amounts are added instead. Example: period amounts of 40 with a same-year cumulative of 100
	 * give 140, while a new year starts again at 40.
	 */
	private static SubsidiaryRow getYearDataRow(SubsidiaryRow beginDataRow, SubsidiaryPeriod subsidiaryPeriod, SubsidiaryRow preYearDataRow) {
		SubsidiaryRow yearDataRow = (SubsidiaryRow) beginDataRow.clone();
		yearDataRow.setRowtype(SubLedgerConst.ROW_TYPE_YEAR);
		yearDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
		yearDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
		yearDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
		yearDataRow.setBookedDateStr("z");
		yearDataRow.setVoucherDesc(ResManager.loadKDString("本年累计", "ReportRowType_3", "fi-gl-common"));
		yearDataRow.setDebitQty(BigDecimal.ZERO);
		yearDataRow.setCreditQty(BigDecimal.ZERO);
		yearDataRow.setEndQty(BigDecimal.ZERO);
		if (null != preYearDataRow) {
			if (Objects.equals(yearDataRow.getPeriodYear(), preYearDataRow.getPeriodYear())) {
				yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(preYearDataRow.getDebitLocal()));
				yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(preYearDataRow.getDebitFor()));
				yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(preYearDataRow.getCreditLocal()));
				yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(preYearDataRow.getCreditFor()));
			}
		} else {
			yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(beginDataRow.getYearDebitLocal()));
			yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(beginDataRow.getYearDebitFor()));
			yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(beginDataRow.getYearCreditLocal()));
			yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(beginDataRow.getYearCreditFor()));
		}
		return yearDataRow;
	}

	/**
	 * Rewrites the ending quantity, original and local amounts by account direction and sets
	 * endDC. Rows whose local ending balance is null or zero only get endDC 0 and keep their
	 * values. endFor and endQty must be non-null whenever endLocal is non-zero.
	 */
	public static void showByAccountDc(SubsidiaryRow row, QueryParamRpt qpRpt) {
		BigDecimal endlocal = row.getEndLocal();
		if (endlocal != null && !GLUtil.isZero(endlocal)) {
			int accountDc = row.getAccountDc(); // 科目方向
			BigDecimal amountDcVal = new BigDecimal(accountDc);
			//showDataByDC时设置dc为科目方向，否则根据本币余额计算dc，且金额均非负
			BigDecimal endForVal = row.getEndFor().multiply(amountDcVal);
			BigDecimal endLocalVal = row.getEndLocal().multiply(amountDcVal);
			BigDecimal endQtyVal = row.getEndQty().multiply(amountDcVal);

			row.setEndDC(accountDc);
			if (!qpRpt.isShowDataByDC()) {
				// dc is the sign of the local ending balance, here -1 or 1 since zero was
				// excluded. Example: accountDc 1, endLocal -50 and endQty -5 give endLocal 50,
				// endQty 5 and endDC -1, because amounts become absolute and quantity is flipped
				// when the signs disagree.
				int dc = row.getEndLocal().compareTo(BigDecimal.ZERO);
				if (!Objects.equals(accountDc, dc)) {
					endQtyVal = endQtyVal.negate();
				}
				endForVal = endForVal.abs();
				endLocalVal = endLocalVal.abs();
				row.setEndDC(dc);
			}
			row.setEndQty(endQtyVal);
			row.setEndLocal(endLocalVal);
			row.setEndFor(endForVal);
		} else {
			row.setEndDC(0);
		}
	}

	/**
	 * dataset转为list数据对象
	 */
	public static List<SubsidiaryRow> convertDataSetToList(ReportQueryParam param, DataSet dataSet, IDatasetRowTypeConverter<SubsidiaryRow> converter) {
		// Builds one report row per dataset row, in iteration order, and the converter decides
		// each row's fields.
		List<SubsidiaryRow> dataList = new ArrayList<>(1024);
		for (Row row : dataSet) {
			SubsidiaryRow subsidiaryRow = converter.convertTo(param, row);
			dataList.add(subsidiaryRow);
		}
		return dataList;
	}

	/**
	 * Sorts the given list in place by group key and folds each run of equal keys into its first
	 * row with mergeAmount, removing the rest, so the caller's list must be mutable. Example: keys
	 * A, A, B become A with summed amounts and counts, then B. Quantities are not summed here.
	 */
	public static List<SubsidiaryRow> groupBalance(List<SubsidiaryRow> balanceList) {
		balanceList.sort(Comparator.comparing(SubsidiaryRow::getGroupKey));
		SubsidiaryRow preRow = null;
		for (Iterator<SubsidiaryRow> iterator = balanceList.iterator(); iterator.hasNext(); ) {
			SubsidiaryRow row = iterator.next();
			if (preRow == null) {
				preRow = row;
				continue;
			}
			if (Objects.equals(row.getGroupKey(), preRow.getGroupKey())) {
				mergeAmount(preRow, row);
				iterator.remove();
			} else {
				preRow = row;
			}
		}
		return balanceList;
	}

	/**
	 * Adds the period, year-to-date and ending amounts, both local and original, plus the row
	 * count, from row into preRow; row itself is left unchanged.
	 */
	private static void mergeAmount(SubsidiaryRow preRow, SubsidiaryRow row) {
		preRow.setDebitLocal(preRow.getDebitLocal().add(row.getDebitLocal()));
		preRow.setDebitFor(preRow.getDebitFor().add(row.getDebitFor()));
		preRow.setYearDebitLocal(preRow.getYearDebitLocal().add(row.getYearDebitLocal()));
		preRow.setYearDebitFor(preRow.getYearDebitFor().add(row.getYearDebitFor()));
		preRow.setCreditLocal(preRow.getCreditLocal().add(row.getCreditLocal()));
		preRow.setCreditFor(preRow.getCreditFor().add(row.getCreditFor()));
		preRow.setYearCreditLocal(preRow.getYearCreditLocal().add(row.getYearCreditLocal()));
		preRow.setYearCreditFor(preRow.getYearCreditFor().add(row.getYearCreditFor()));
		preRow.setEndLocal(preRow.getEndLocal().add(row.getEndLocal()));
		preRow.setEndFor(preRow.getEndFor().add(row.getEndFor()));
		preRow.setCount(preRow.getCount() + row.getCount());
	}

	/**
	 * Quantity counterpart of mergeAmount, covering period, year-to-date and ending quantities.
	 */
	private static void mergeQty(SubsidiaryRow preRow, SubsidiaryRow row) {
		preRow.setDebitQty(preRow.getDebitQty().add(row.getDebitQty()));
		preRow.setYearDebitQty(preRow.getYearDebitQty().add(row.getYearDebitQty()));
		preRow.setCreditQty(preRow.getCreditQty().add(row.getCreditQty()));
		preRow.setYearCreditQty(preRow.getYearCreditQty().add(row.getYearCreditQty()));
		preRow.setEndQty(preRow.getEndQty().add(row.getEndQty()));
	}

	/**
	 * 清除自定义参数.
	 */
	public static void clearCustomParam(ReportQueryParam reportQueryParam) {
		// Only the current batch is examined; with no batch rows, nothing is restored or cached.
		List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
		if (batchRows.size() <= 0) {
			return;
		}
		// 按组织分批时直接返回
		String batchType = batchRows.get(0).getString(0);
		if (Objects.equals(batchType, AssistBalBatchQueryType.ORG.name())) {
			return;
		}

		Map<String, Object> cusParamMap = reportQueryParam.getCustomParam();
		String pageId = (String) cusParamMap.get("pageId");

		List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
		// 报表查询参数中的辅助核算的查询条件的值需要还原
		for (int i = 0; i < flexFilterItems.size(); i++) {
			FilterItemInfo flexFilter = flexFilterItems.get(i);
			// A filter whose property name is absent from the custom map is set to null.
			flexFilter.setValue(cusParamMap.get(flexFilter.getPropName()));
		}
		IReportCache reportCache = ReportCacheManager.getInstance().getCache();
		// Stores the restored parameter back into the report cache under the page id held in the
		// custom map.
		reportCache.setReportQueryParam(pageId, reportQueryParam);
	}
}
