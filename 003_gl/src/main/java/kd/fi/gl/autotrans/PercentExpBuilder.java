/*
 * Validates a percentage expression assembled from ordered rows and can evaluate it against
 * account balances of one account book. build joins each row's description and formula fragment,
 * checks that brackets balance and that operators and %s placeholders are well placed, and stores
 * the joined text back on the PercentExpObject. When a result is wanted, buildResult splits the
 * row accounts into profit-and-loss and other accounts, and getBalance loads grouped balances for
 * each group into one shared map. getVal then reduces that map to one amount per row, and the
 * amounts fill the %s placeholders in row order before the formula engine evaluates the text.
 */
package kd.fi.gl.autotrans;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

public class PercentExpBuilder {

	/**
	 * Shared state between the steps: build writes desc and formulaFormat into this object, and
	 * getAmountVal later reads formulaFormat back from it, so a result is only computed after
	 * build has stored the validated format.
	 */
	private PercentExpObject expObject;
	private static final Log log = LogFactory.getLog(PercentExpBuilder.class);

	/**
	 * method to create the builder
	 * 
	 * @param expObject
	 *            the expression object to be built
	 * @see PercentExpObject
	 * @return created builder
	 */
	public static PercentExpBuilder create(PercentExpObject expObject) {
		PercentExpBuilder builder = new PercentExpBuilder();
		builder.expObject = expObject;
		return builder;
	}

	/**
	 * build expression object, and return the value
	 * 
	 * @param includeResult
	 *            whether to compute and return the value
	 * @return value of the percent-expression, or null if includeResult is false
	 */
	public BigDecimal build(boolean includeResult) {
		// Passes 0 as the period id, which the two-argument overload documents as "no period
		// specified"; the id is only forwarded to AccountBookInfo.getCurPeriodId.
		return this.build(includeResult, 0L);
	}

	/**
	 * build expression object, and return the value
	 * 
	 * @param includeResult
	 *            whether to compute and return the value
	 * @param specifiedPeriodId
	 *            指定期间ID，无指定时为0
	 * @return value of the percent-expression, or null if includeResult is false
	 */
	public BigDecimal build(boolean includeResult, long specifiedPeriodId) {
		List<PercentExpRow> percentRows = this.expObject.getPercentRows();
		int countOfBracket = 0;
		StringBuilder descBuilder = new StringBuilder();
		StringBuilder formulaBuilder = new StringBuilder();
		for (PercentExpRow percentExpRow : percentRows) {
			// Carries a running bracket depth across rows, so a bracket opened in one row may be
			// closed in a later one.
			countOfBracket = this.checkBracket(percentExpRow, countOfBracket);
			descBuilder.append(percentExpRow.getDescRow());
			formulaBuilder.append(percentExpRow.getFormulaFormat());
		}
		// The depth must be back to zero after the last row. For example, rows with left "((" then
		// right ")" end at depth 1 and are rejected here.
		if (countOfBracket != 0) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "PercentExpBuilder_0",
					"fi-gl-common"));
		}
		this.expObject.setDesc(descBuilder.toString());
		this.checkFormulaFormat(formulaBuilder.toString());
		// Stored on the expression object because getAmountVal reads the format from there, not
		// from a parameter.
		this.expObject.setFormulaFormat(formulaBuilder.toString());

		BigDecimal result = null;
		if (includeResult) {
			result = this.buildResult(specifiedPeriodId);
		}
		return result;
	}

	/**
	 * Counts non-space characters of the bracket strings, so "( (" counts as 2. Left brackets are
	 * added before right ones in the same row, so a row holding both "(" and ")" nets to zero. The
	 * depth may never drop below zero: a row with ")" at depth 0 fails at once.
	 */
	private int checkBracket(PercentExpRow percentExpRow, int countOfBracket) {
		if (StringUtils.isNotBlank(percentExpRow.getLeftBracket())) {
			countOfBracket = countOfBracket + percentExpRow.getLeftBracket().replace(" ", "").length();
		}
		if (StringUtils.isNotBlank(percentExpRow.getRightBracket())) {
			countOfBracket = countOfBracket - percentExpRow.getRightBracket().replace(" ", "").length();
		}
		if (countOfBracket < 0) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "PercentExpBuilder_0",
					"fi-gl-common"));
		}
		return countOfBracket;
	}

	/**
	 * Operators that may neither end the formula nor appear next to each other.
	 */
	private static String[] signs = { "+", "-", "*", "/" };

	/**
	 * Works only on the joined format text, where values are %s placeholders. "%s+%s*" is rejected
	 * for ending in an operator, and "%s*-%s" for two adjacent operators, including "-" directly
	 * after another operator.
	 */
	private void checkFormulaFormat(String formulaFormat) {
		for (String sign1 : signs) {
			if (formulaFormat.endsWith(sign1)) {
				throw new GLException(GLErrorCode.common, ResManager.loadKDString("公式不能以运算符号结尾，请重新配置。", "PercentExpBuilder_1",
						"fi-gl-common"));
			}
			for (String sign2 : signs) {
				if (formulaFormat.indexOf(sign1 + sign2) >= 0) {
					throw new GLException(GLErrorCode.common, ResManager.loadKDString("公式运算符之间没有值，请重新配置。",
							"PercentExpBuilder_2", "fi-gl-common"));
				}
			}
		}

		// Each pattern means a missing operator or operand: a value directly before "(", two
		// values side by side, empty brackets, or a value directly after ")".
		int errorIndex1 = formulaFormat.indexOf("%s(");
		int errorIndex2 = formulaFormat.indexOf("%s%s");
		int errorIndex3 = formulaFormat.indexOf("()");
		int errorIndex4 = formulaFormat.indexOf(")%s");
		if (errorIndex1 >= 0 || errorIndex2 >= 0 || errorIndex3 >= 0 || errorIndex4 >= 0) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("公式编辑有误，请重新配置。", "PercentExpBuilder_3", "fi-gl-common"));
		}
	}

	private BigDecimal buildResult(long periodId) {
		BigDecimal val = null;
		List<PercentExpRow> percentRows = this.expObject.getPercentRows();
		// Profit-and-loss accounts are kept apart because their balances are queried with
		// setSubstractPL set to true.
		List<Long> accountids = new ArrayList<>(percentRows.size());
		List<Long> placcountids = new ArrayList<>(percentRows.size());
		for (PercentExpRow percentExpRow : percentRows) {
			AutoTransAmountType amounttype = percentExpRow.getAmounttype();
			// Rows without an amount type add no account here and also get no balance value in
			// getVal; only their fixed value, if any, reaches the formula.
			if (null != amounttype) {
				if (amounttype.getIsPL()) {
					placcountids.add(percentExpRow.getAccount());
				} else {
					accountids.add(percentExpRow.getAccount());
				}
			}
		}
		// 返回公式值
		val = this.getAmountVal(accountids, placcountids, periodId);
		return val;
	}

	private BigDecimal getAmountVal(List<Long> accountids, List<Long> placcountids, long periodId) {
		long bookid = this.expObject.getBookid();
		AccountBookInfo book = null;
		// A non-positive book id, or one for which AccountBookInfo cannot be built, ends in the
		// same "book does not exist" error.
		if (bookid > 0L) {
			try {
				book = new AccountBookInfo(bookid);
			} catch (Exception e) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("账簿不存在，请检查方案及公式配置。", "PercentExpBuilder_4", "fi-gl-common"));
			}
		}
		if (book == null) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("账簿不存在，请检查方案及公式配置。", "PercentExpBuilder_4", "fi-gl-common"));
		}
		List<PercentExpRow> percentRows = this.expObject.getPercentRows();
		Map<String, Map<String, BigDecimal>> valMap = new HashMap<>(percentRows.size());
		// Non-profit-and-loss balances are loaded first. handelRow replaces the map for a key on
		// that path, but merges into an existing map on the profit-and-loss path, so this order
		// lets both sets of amounts sit under one key.
		if (!accountids.isEmpty()) {
			getBalance(book, accountids, Boolean.FALSE, valMap, periodId);
		}
		if (!placcountids.isEmpty()) {
			getBalance(book, placcountids, Boolean.TRUE, valMap, periodId);
		}

		Object result = BigDecimal.ONE;
		List<String> vals = new ArrayList<>();
		// Values are appended in row order: first the balance amount, if the row has one, then the
		// fixed value, if set. This order must match the order of %s placeholders in the joined
		// format.
		for (PercentExpRow percentExpRow : percentRows) {
			this.getVal(valMap, percentExpRow, vals);
			BigDecimal defVal = percentExpRow.getDefVal();
			if (defVal != null) {
				vals.add(defVal.toString());// 这一行有固定值的，直接加进去
			}

		}

		String formulaFormat = this.expObject.getFormulaFormat();
		if (DebugTrace.enable()) {
			log.info("PercentExpBuilderLog: formulaFormat is " + formulaFormat);
			log.info("PercentExpBuilderLog: formulaVal is " + String.join(",", vals));
		}
		// Fills the placeholders in order. Surplus values are ignored, while too few values make
		// String.format throw MissingFormatArgumentException, which is outside the try below and
		// is therefore not turned into a GLException.
		String formula = String.format(formulaFormat, vals.toArray());
		if (DebugTrace.enable()) {
			log.info("PercentExpBuilderLog: formula is " + formula);
		}
		// Any failure from evaluation or from parsing the result, for example a division by zero,
		// becomes the same error.
		try {
			result = FormulaEngine.execExcelFormula(formula);
			if (DebugTrace.enable()) {
				log.info("PercentExpBuilderLog: result is " + result.toString());
			}
			BigDecimal decimalResult = new BigDecimal(result.toString());
			return decimalResult;
		} catch (Exception e) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("比例公式计算错误，可能存在除数为0，请检查公式配置。", "PercentExpBuilder_5", "fi-gl-common"));
		}
	}

	/**
	 * Sums one amount type over balance keys of the form "account-currency-assgrp" and appends the
	 * absolute value. The currency counts as a filter only when it is positive, and the assist
	 * filter only when getHgs returns a list.
	 */
	private void getVal(Map<String, Map<String, BigDecimal>> valMap, PercentExpRow percentExpRow, List<String> vals) {
		long account = percentExpRow.getAccount();
		String accountStr = String.valueOf(account);
		long currency = percentExpRow.getCurrency();
		String currencyStr = String.valueOf(currency);
		String assgrpJsonVal = percentExpRow.getAssgrpVal();
		if (DebugTrace.enable()) {
			log.info("PercentExpBuilderLog: filter is： account： " + accountStr + " currency: " + currencyStr
					+ " assgrpJsonVal: " + assgrpJsonVal);
		}
		List<String> hgs = this.getHgs(assgrpJsonVal);
		AutoTransAmountType amounttype = percentExpRow.getAmounttype();
		if (null != amounttype && account > 0L) {
			BigDecimal val = BigDecimal.ZERO;
			if (currency > 0L) {
				// A positive currency plus assist ids gives exact key lookups, one per id. Missing
				// keys and missing amount types add nothing.
				if (null != hgs) {
					for (String hg : hgs) {
						String key = String.join("-", accountStr, currencyStr, hg);
						Map<String, BigDecimal> get = valMap.get(key);
						if (null != get) {
							BigDecimal decimalVal = get.get(amounttype.getType());
							if (null != decimalVal) {
								val = val.add(decimalVal);
							}
						}
					}
				} else {
					for (Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
						String key = String.join("-", accountStr, currencyStr);
						// The trailing dash keeps account 10 from matching keys of account 101.
						if (valMapEntry.getKey().startsWith(key + "-")) {
							Map<String, BigDecimal> map = valMapEntry.getValue();
							BigDecimal decimalVal = map.get(amounttype.getType());
							if (null != decimalVal) {
								val = val.add(decimalVal);
							}
						}
					}
				}
			} else {
				if (null != hgs) {
					for (Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
						String key = valMapEntry.getKey();
						// The key parts are account, currency and assgrp, so split[2] is the
						// assist group id that is compared with the ids from getHgs.
						String[] split = key.split("-");
						if (accountStr.equalsIgnoreCase(split[0]) && hgs.contains(split[2])) {
							Map<String, BigDecimal> map = valMapEntry.getValue();
							BigDecimal decimalVal = map.get(amounttype.getType());
							if (null != decimalVal) {
								val = val.add(decimalVal);
							}
						}
					}
				} else {
					for (Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
						if (valMapEntry.getKey().startsWith(accountStr + "-")) {
							Map<String, BigDecimal> map = valMapEntry.getValue();
							BigDecimal decimalVal = map.get(amounttype.getType());
							if (null != decimalVal) {
								val = val.add(decimalVal);
							}
						}
					}
				}
			}
			// The sign is dropped. Entries of -30.00 and 10.00 sum to -20.00, so "20.00" is
			// appended.
			vals.add(val.abs().toString());
		}
	}

	/**
	 * Parses a JSON object of assist type and value pairs, and for each pair looks up the matching
	 * hg ids in gl_assist_bd or gl_assist_txt. Successive id sets are intersected by an inner join
	 * on id. It returns null when the JSON is blank or no pair produced a query, which turns
	 * assist filtering off. An empty list instead filters out every key, so the row sums to zero.
	 */
	private List<String> getHgs(String assgrpJsonVal) {
		if (StringUtils.isNotBlank(assgrpJsonVal)) {
			JSONObject valueJson = JSONObject.parseObject(assgrpJsonVal);
			DataSet result = null;
			for (Entry<String, Object> map : valueJson.entrySet()) {
				String key = map.getKey();
				Object value = map.getValue();
				DynamicObject assType = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype",
						new QFilter("flexfield", "=", key).toArray());
				// Assist types unknown to bd_asstacttype are skipped and do not narrow the result.
				if (assType == null)
					continue;
				String valueType = assType.getString("valuetype");
				QFilter filter = new QFilter("asstype", "=", key);
				filter = filter.and(new QFilter("assval", "=", value));

				DataSet assSet = null;
				// Value types "1" and "2" query gl_assist_bd, and "3" queries gl_assist_txt. Any
				// other value type yields no query, and that pair is ignored.
				if ("1".equalsIgnoreCase(valueType) || "2".equalsIgnoreCase(valueType)) {
					assSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_bd", "hg id",
							filter.toArray(), null);
				} else if ("3".equalsIgnoreCase(valueType)) {
					assSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_txt", "hg id",
							filter.toArray(), null);
				}
				if (assSet != null) {
					result = result == null ? assSet
							: result.join(assSet, JoinType.INNER).on("id", "id")
									.select(new String[] { "id" }, new String[0]).finish();
				}
			}
			if (result != null) {
				List<String> hgs = new ArrayList<>();
				for (Row row : result) {
					hgs.add(row.getString("id"));
				}
				return hgs;
			}
		}
		return null;
	}

	/**
	 * Balance columns summed per group. They must stay in step with the selector and with the
	 * fields read in handelRow.
	 */
	private static String[] sumFields = { "beginlocal", "endlocal", "debitlocal", "creditlocal", "yeardebitlocal",
			"yearcreditlocal" };

	private void getBalance(AccountBookInfo book, List<Long> accountids, boolean ispl,
			Map<String, Map<String, BigDecimal>> valMap, long periodId) {

		String selector = "beginlocal,endlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,account.dc dc,account,currency,assgrp";
		QueryParam param = new QueryParam();
		// set account filter
		QFilter accountFilter = new QFilter("id", "in", accountids);
		param.setAccountFilter(accountFilter);
		param.setSpecialAccount(Boolean.TRUE);
		param.setSubstractPL(ispl);
		long orgid = book.getOrgId();
		// The same period id is passed as both start and end, so the query covers a single period:
		// the one AccountBookInfo.getCurPeriodId returns for the given id.
		DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[] { orgid },
				book.getBookTypeId(), book.getAccountTableId(), book.getCurPeriodId(periodId),
				book.getCurPeriodId(periodId), param);
		try {
			// Groups by account, assgrp, currency and dc, and sums the six amount columns within
			// each group.
			GroupbyDataSet groupbyDataSet = balance.groupBy(new String[] { "account", "assgrp", "currency", "dc" });
			for (String sumField : sumFields) {
				groupbyDataSet.sum(sumField);
			}
			try (DataSet ds = groupbyDataSet.finish()) {
				for (Row row : ds) {
					handelRow(row, valMap, ispl);
				}
			}
		} finally {
			// Closes the source data set even when grouping or row handling throws; the grouped
			// data set is closed by try-with-resources.
			if (null != balance) {
				balance.close();
			}
		}
	}

	private void handelRow(Row row, Map<String, Map<String, BigDecimal>> valMap, boolean ispl) {
		Long accountid = row.getLong("account");
		Long assgrpid = row.getLong("assgrp");
		Long currencyid = row.getLong("currency");
		String key = String.join("-", String.valueOf(accountid), String.valueOf(currencyid), String.valueOf(assgrpid));

		// Rounds to two places with rounding mode 4, half-up: 12.345 becomes 12.35 and 12.344
		// becomes 12.34.
		BigDecimal debitlocal = row.getBigDecimal("debitlocal").setScale(2, 4);
		BigDecimal creditlocal = row.getBigDecimal("creditlocal").setScale(2, 4);
		BigDecimal yearDebitLocal = row.getBigDecimal("yeardebitlocal").setScale(2, 4);
		BigDecimal yearCreditLocal = row.getBigDecimal("yearcreditlocal").setScale(2, 4);
		Map<String, BigDecimal> typeToAmount;
		// Only the four period and year debit and credit amounts are written, added onto any map
		// already stored under this key.
		if (ispl) {// 仅取损益科目的本期借方、本期贷方以及累计借方、累计贷方
			typeToAmount = valMap.get(key);
			if (typeToAmount == null) {
				typeToAmount = new HashMap<>(4);
			}
			typeToAmount.put(AutoTransAmountType.PLDEBITLOCAL.getType(), debitlocal);
			typeToAmount.put(AutoTransAmountType.PLCREDITLOCAL.getType(), creditlocal);
			typeToAmount.put(AutoTransAmountType.YEARPLDEBITLOCAL.getType(), yearDebitLocal);
			typeToAmount.put(AutoTransAmountType.YEARPLCREDITLOCAL.getType(), yearCreditLocal);
		} else {
			// A fresh map holds all six non-profit-and-loss amounts and replaces any map already
			// under the key.
			typeToAmount = new HashMap<>(6);
			BigDecimal beginlocal = row.getBigDecimal("beginlocal").setScale(2, 4);
			BigDecimal endLocal = row.getBigDecimal("endlocal").setScale(2, 4);
			typeToAmount.put(AutoTransAmountType.BEGINLOCAL.getType(), beginlocal);
			typeToAmount.put(AutoTransAmountType.ENDLOCAL.getType(), endLocal);
			typeToAmount.put(AutoTransAmountType.DEBITLOCAL.getType(), debitlocal);
			typeToAmount.put(AutoTransAmountType.CREDITLOCAL.getType(), creditlocal);
			typeToAmount.put(AutoTransAmountType.YEARDEBITLOCAL.getType(), yearDebitLocal);
			typeToAmount.put(AutoTransAmountType.YEARCREDITLOCAL.getType(), yearCreditLocal);
		}
		valMap.put(key, typeToAmount);
	}
}
