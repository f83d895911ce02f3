/*
 * Runs a general-ledger data check on the books returned by BalanceCheckHelper.getAllBooks,
 * comparing balance rows with each other and with each book's current period. execute drives four
 * checks in turn. The first two cover current-period account balances and cash-flow balances;
 * BalanceCheckHelper does the work for each book, and the errors are gathered as text in a
 * StringBuilder. The other two come from checkYearBal, which walks gl_balance rows itself and
 * returns the ids of rows with wrong year-to-date totals or wrong opening balances. Each failing
 * check saves its own result under "balancecheck" and logs its details, and the task returns true
 * only if all four found nothing.
 */
package kd.fi.gl.checktools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.BalanceCheckHelper;

public class BalanceCheckTask implements FIDataCheckTask {

	private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.BalanceCheckTask");

	public BalanceCheckTask() {
	}

	/**
	 * Returns false at once when FIDataCheckUtil reports a stop. Otherwise all four checks run
	 * even after one fails, so one run can save several results.
	 */
	public boolean execute() {
		// agilepre、pretest租户不执行该巡检任务
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		String tenantId = RequestContext.get().getTenantId();
		// These two tenants pass without any check being made.
		if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
			return true;
		}
		boolean checkResult = true;
		StringBuilder bal = new StringBuilder();
		checkBalCurPeriod(bal);
		if (bal.length() > 0) {
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, ResManager.loadKDString("科目余额出现本期余额数据不对。", "BalanceCheckTask_0", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			checkResult = false;
			logger.info("balanceerrinfo:{}", bal.toString());
		}
		StringBuilder cf = new StringBuilder();
		checkCfBalCurPeriod(cf);
		if (cf.length() > 0) {
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, ResManager.loadKDString("现金流量出现本期余额数据不对。", "BalanceCheckTask_1", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			checkResult = false;
			logger.info("cferrinfo:{}", cf.toString());
		}
		// item1 holds the ids of rows with a wrong year-to-date debit or credit. item2 holds the
		// ids of rows whose opening balance breaks the chain from the previous period.
		Tuple<List<Long>, List<Long>> tuple = checkYearBal();
		List<Long> yearList = tuple.item1;
		if (!yearList.isEmpty()) {
			FIDataCheckUtil.saveResult("balancecheck", "gl", false,
					ResManager.loadKDString("科目本年累计数据不对。", "BalanceCheckTask_2", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			checkResult = false;
			logger.info("balerryearinfo:{}", yearList.toString());
		}
		List<Long> endList = tuple.item2;
		if (!endList.isEmpty()) {
			FIDataCheckUtil.saveResult("balancecheck", "gl", false,
					ResManager.loadKDString("科目期初期末数据不对。", "BalanceCheckTask_3", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			checkResult = false;
			logger.info("balerryearinfo:{}", endList.toString());
		}
		return checkResult;
	}

	/**
	 * Collects cash-flow item errors for each book's current period in its base currency and
	 * appends them to sb as "cf-id:<item>;". The book loop ends early if a stop is requested.
	 */
	private void checkCfBalCurPeriod(StringBuilder sb) {
		try {
			DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
			List<String> err = new ArrayList<>(100);
			long org, bt, curPeriod, baseCurrencyId;
			for (DynamicObject book : col) {
				if (FIDataCheckUtil.isStop()) {
					break;
				}
				org = book.getLong("org");
				bt = book.getLong("bookstype");
				curPeriod = book.getLong("curperiod");
				baseCurrencyId = book.getLong("basecurrency");
				err.addAll(BalanceCheckHelper.checkCfitemFlow(org, bt, baseCurrencyId, curPeriod));
			}
			if (!err.isEmpty()) {
				err.stream().forEach(item -> sb.append("cf-id:").append(item).append(";"));
			}
		} catch (Exception e) {
			logger.error("###### gl-acct-balance execute error!" + e.getMessage());
			return;
		}
	}

	/**
	 * Passes the current period as both start and end to BalanceCheckHelper.checkBalPeriod, so
	 * only that one period is checked. The error strings are appended to sb as returned, with no
	 * separator.
	 */
	private void checkBalCurPeriod(StringBuilder sb) {
		try {
			DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
			List<String> err = new ArrayList<>(100);
			long org, bt, curPeriod;
			for (DynamicObject book : col) {
				if (FIDataCheckUtil.isStop()) {
					break;
				}
				org = book.getLong("org");
				bt = book.getLong("bookstype");
				curPeriod = book.getLong("curperiod");
				err.addAll(BalanceCheckHelper.checkBalPeriod(org, bt, curPeriod, curPeriod));
			}
			if (!err.isEmpty()) {
				err.stream().forEach(item -> sb.append(item));
			}
		} catch (Exception e) {
			// Same handling as the cash-flow check: the error is logged and sb stays empty.
			logger.error("###### gl-acct-balance execute error!" + e.getMessage());
			return;
		}
	}

	/*
	 * 检查年累计是否正确 期初合法性检查
	 *
	 * return Tuple<item1,item2> item1:本年累计不正确的BalId;item2期初不正确的BalId；
	 */
	public Tuple<List<Long>, List<Long>> checkYearBal() {
		DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
		// Only local-currency amounts are read, and the year and chain checks below compare these
		// columns.
		String sel = "id,org,booktype,comassist1,comassist2,period,endperiod,accounttable,account,assgrp,currency,measureunit,"
				+ "beginlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,endlocal";
		// Sorting by every key column and then by period puts all rows of one account key next to
		// each other in period order, which the single-pass walk below depends on.
		String orderBy = "org,booktype,comassist1,comassist2,account,assgrp,currency,measureunit,period";
		String key, lastKey;
		long orgId, btId, curperiod;
		List<Long> yearIds = new ArrayList<>(10), endIds = new ArrayList<>(10);
		for (DynamicObject obj : books) {
			orgId = obj.getLong("org");
			btId = obj.getLong("bookstype");
			curperiod = obj.getLong("curperiod");
			// Keeps the book's balance rows whose endperiod reaches the book's current period.
			QFilter forg = new QFilter("org", "=", orgId), fbt = new QFilter("booktype", "=", btId),
					fperiodid = new QFilter("endperiod", ">=", curperiod);
			try (DataSet ds = QueryServiceHelper.queryDataSet("checkallbal", "gl_balance", sel,
					new QFilter[] { forg, fbt, fperiodid }, orderBy)) {
				// State is reset for each book, so running totals never carry over from one book
				// to the next.
				key = "";
				lastKey = "";
				boolean check = false;
				BigDecimal yearDL = BigDecimal.ZERO, yearCL = BigDecimal.ZERO, preEndBal = BigDecimal.ZERO;
				long prePid = 0;
				for (Row row : ds) {
					key = buildAcctKey(row);
					long period = row.getLong("period");
					// The first row of a key is never checked; it only seeds the running totals
					// below.
					if (!key.equals(lastKey)) {
						check = false;
					} else {
						lastKey = key;
						// After the first error for a key, its remaining rows are skipped, so each
						// key reports at most one id.
						if (check) {
							continue;
						}
						// Within one year, this period's debit plus the previous row's year debit
						// must equal this row's year debit, and the same holds for credit. For
						// example, a previous yeardebitlocal of 300 and a debitlocal of 50 need a
						// yeardebitlocal of 350. Ids 20230005 and 20230006 both give 2023 after
						// division by 10000, so they count as one year.
						if (prePid / 10000 == period / 10000) {// 同一年
							if (row.getBigDecimal("debitlocal").add(yearDL)
									.compareTo(row.getBigDecimal("yeardebitlocal")) != 0
									|| row.getBigDecimal("creditlocal").add(yearCL)
											.compareTo(row.getBigDecimal("yearcreditlocal")) != 0) {
								yearIds.add(row.getLong("id"));
								check = true;
								continue;
							}
						} else if (prePid / 10000 != period / 10000) {
							if (row.getBigDecimal("debitlocal").compareTo(row.getBigDecimal("yeardebitlocal")) != 0
									|| row.getBigDecimal("creditlocal")
											.compareTo(row.getBigDecimal("yearcreditlocal")) != 0) {
								yearIds.add(row.getLong("id"));
								check = true;
								continue;
							}
						}
						// The opening balance must equal the previous row's closing balance, e.g.
						// an endlocal of 1200 must be followed by a beginlocal of 1200.
						if (preEndBal.compareTo(row.getBigDecimal("beginlocal")) != 0) {
							endIds.add(row.getLong("id"));
							check = true;
							continue;
						}
					}
					// Only a row that passed, or that began a new key, becomes the base for the
					// next row.
					yearDL = row.getBigDecimal("yeardebitlocal");
					yearCL = row.getBigDecimal("yearcreditlocal");
					prePid = row.getLong("period");
					preEndBal = row.getBigDecimal("endlocal");
					lastKey = key;
				}
			}
		}
		Tuple<List<Long>, List<Long>> tuple = new Tuple<>();
		tuple.item1 = yearIds;
		tuple.item2 = endIds;
		return tuple;
	}

	/**
	 * Joins org, book type, account, the two common assist fields, assist group, currency and
	 * measure unit with dashes. Rows with the same string belong to one balance line.
	 */
	private String buildAcctKey(Row row) {
		return String.join("-", row.getString("org"), row.getString("booktype"), row.getString("account"),
				row.getString("comassist1"), row.getString("comassist2"), row.getString("assgrp"),
				row.getString("currency"), row.getString("measureunit"));
	}
}
