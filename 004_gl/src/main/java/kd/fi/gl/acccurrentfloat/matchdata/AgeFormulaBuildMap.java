/*
 * Works out aging-analysis formula amounts from a set of balance rows. The constructor resolves
 * each formula's account-and-assist string into account ids and assist values and indexes the
 * formulas by account and currency. getResultMap sorts the rows by account, currency and every
 * flex field, folds each run of equal rows into one AgeDimensionGroup, matches the group against
 * the formulas by account, currency and flex values, and adds the date-range sum to each matching
 * formula. It finally returns each formula's amount or error message under its key.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acccurrentfloat.formater.AccountNumIDParam;
import kd.fi.gl.acccurrentfloat.formater.AccountNumberIDFormater;

/**
 * 【主要功能】账龄分析构建map匹配数据
 */
public class AgeFormulaBuildMap {
	private static final Log log = LogFactory.getLog(AgeFormulaBuildMap.class);
	private AccountNumIDParam numIDParam;
	private static final String BASECURRENCY = "basecurrency";
	private Map<String, Long> currencyNumberToIdsMap;


	private List<AcccurrentFormula> formulas;

	/**
	 * Every flex field known to the param; used to read a row's dimension values and as sort keys.
	 */
	private List<String> flexIndexs = new ArrayList<>(8);

	/**
	 * Flex fields that some formula treats as floating.
	 */
	private Set<String> floatFlexSet = new HashSet<>(8);

	/**
	 * For each floating flex, maps a value object back to the assist numbers that resolve to it.
	 */
	private Map<String, Map<Object, Set<String>>> floatFlexToValToNumbersMap = new HashMap<>(8);

	/**
	 * Formulas indexed by account and currency id, with a null currency id for base-currency
	 * formulas.
	 */
	Map<AcctCurrencyKey, Set<AcccurrentFormula>> accountCurrencyMap = new HashMap<>(1024);

	private static final String ACCTAGELOG = "ACCTAGE AgeFormulaBuildMap WATCH LOG: ";

	public AgeFormulaBuildMap(Map<String, Long> currencyNumberToIdsMap, List<AcccurrentFormula> formulas, AccountNumIDParam numIDParam) {
		this.numIDParam = numIDParam;
		this.formulas = formulas;
		this.currencyNumberToIdsMap = currencyNumberToIdsMap;
		// getResultMap relies on the indexes and flex lists filled here.
		initFlexAccountCurrencyParam();
	}


	public Map<String, Map<String,Object>> getResultMap(DataSet records) {
		PerformanceWatch watch_Parse = new PerformanceWatch(AgeFormulaBuildMap.class,"getResultMap",false);
		watch_Parse.start(ACCTAGELOG+"getResultMap start");
		List<String  > orderList = getOrderByList();
		// Sorting puts rows with the same account, currency and flex values next to each other,
		// which the single-pass grouping below needs.
		records = records.orderBy(orderList.toArray(new String[orderList.size()]));

		boolean isBaseCurrency = false;
		boolean isSingeCurrency =false;
		boolean isIncludeBizDateField = false;
		boolean isIncludeExpireDateField = false;

		// These flags decide which date maps get filled and which currency keys are looked up, so
		// cases no formula uses are skipped.
		for (AcccurrentFormula formula : formulas) {
			if (!isIncludeExpireDateField && formula.isCaculatebyExpireDate()) {
				isIncludeExpireDateField = true;
			}
			if (!isIncludeBizDateField && !formula.isCaculatebyExpireDate()) {
				isIncludeBizDateField = true;
			}



			String currencyNumber = formula.getCurrencyNumber();
			// A blank currency number or 'basecurrency' means base currency.
			boolean formulaIsBaseCurrency = StringUtils.isBlank(currencyNumber) || BASECURRENCY.equals(currencyNumber);
			if (!isBaseCurrency && formulaIsBaseCurrency) {
				isBaseCurrency = true;
			}
			if (!isSingeCurrency && !formulaIsBaseCurrency) {
				isSingeCurrency = true;
			}
		}
		watch_Parse.stop();

		watch_Parse.start(ACCTAGELOG+"FlexToValMatch");
		FlexToValMatch flexToValMatch = new FlexToValMatch(numIDParam, formulas);
		watch_Parse.stop();
		watch_Parse.start(ACCTAGELOG+"records match formula");
		AgeDimensionGroup lastGroup  =null;
		for (Row row : records) {
			long accountId = row.getLong("accountid");
			long currencyId = row.getLong("currencyfor");
			Map<String, Object> curRowFlexToValMap = new HashMap<>(8);
			for (String flex : flexIndexs) {
				curRowFlexToValMap.put(flex, row.get(flex));
			}
			AgeAmountVO amountVO = new AgeAmountVO(row.getBigDecimal("amountbal"), row.getBigDecimal("amountbalfor"));

			// A change in account, currency or any flex value closes the previous group and starts
			// a new one holding this row's amounts.
			if (null == lastGroup || !lastGroup.isDimensionEquals(accountId, currencyId, curRowFlexToValMap)) {
				if (null!=lastGroup) {
					dealRecordRow(isBaseCurrency, isSingeCurrency, flexToValMatch, lastGroup);
				}
				lastGroup = new AgeDimensionGroup(curRowFlexToValMap, accountId, currencyId);
				if (isIncludeBizDateField) {
					lastGroup.putBizDateAmount(row.getDate("bizDate"), amountVO);

				}
				if (isIncludeExpireDateField) {
					lastGroup.putExpireDateAmount(row.getDate("expiredate"), amountVO);
				}
				continue;
			}

			if (isIncludeBizDateField) {
				lastGroup.putBizDateAmount(row.getDate("bizDate"), amountVO);

			}
			if (isIncludeExpireDateField) {
				lastGroup.putExpireDateAmount(row.getDate("expiredate"), amountVO);
			}
		}

		// The final group has no following row to close it, so it is handled here.
		if (lastGroup != null) {
			dealRecordRow(isBaseCurrency, isSingeCurrency, flexToValMatch, lastGroup);
		}

		watch_Parse.stop();
		watch_Parse.start(ACCTAGELOG+"getFormulaAmount");
		Map<String, Map<String, Object>> resultMap = getFormulaAmount();
		watch_Parse.stop();
		log.info(watch_Parse.show());
		return resultMap;
	}

	/**
	 * Finds the formulas that apply to one group and adds its date-range total to each. Candidates
	 * come from the base-currency key and the group's own currency key, as the flags allow, and
	 * are then cut down to those whose flex values also match.
	 */
	private void dealRecordRow(boolean isBaseCurrency, boolean isSingeCurrency, FlexToValMatch flexToValMatch, AgeDimensionGroup group) {
		long lastAccountId = group.getAccountId();
		long lastCurrencyId = group.getCurrencyId();
		Set<AcccurrentFormula> acctCurrencyMatchFormulas = new HashSet<>(8);
		if (isBaseCurrency) {
			AcctCurrencyKey acctBaseCurrencyKey = new AcctCurrencyKey(lastAccountId, null);
			Set<AcccurrentFormula> acctBaseCurrencyFormulas = accountCurrencyMap.get(acctBaseCurrencyKey);
			if (acctBaseCurrencyFormulas != null) {
				acctCurrencyMatchFormulas.addAll(acctBaseCurrencyFormulas);
			}
		}

		if (isSingeCurrency) {
			AcctCurrencyKey acctCurrencyKey = new AcctCurrencyKey(lastAccountId, lastCurrencyId);
			Set<AcccurrentFormula> acctCurrencyFormulas = accountCurrencyMap.get(acctCurrencyKey);
			if (acctCurrencyFormulas != null) {
				acctCurrencyMatchFormulas.addAll(acctCurrencyFormulas);
			}
		}

		Set<AcccurrentFormula> flexValMatchFormulas = flexToValMatch.matchFlexValFormula(group.getFlexToValMap());
		acctCurrencyMatchFormulas.retainAll(flexValMatchFormulas);
		Set<AcccurrentFormula> matchFormulas = acctCurrencyMatchFormulas;
		if (matchFormulas.isEmpty()) {
			return;
		}
		Map<String, Set<String>> curRowFlexToNumberMap = new HashMap<>(4);
		// Each floating flex value of the group is turned back into its assist numbers, which are
		// passed to the formula with the amount.
		for (String floatFlex : floatFlexSet) {
			Object objVal = group.getFlexToValMap().get(floatFlex);
			// There is an entry for every flex in floatFlexSet; a value with no numbers gives null
			// here.
			Set<String> numbers = floatFlexToValToNumbersMap.get(floatFlex).get(objVal);
			curRowFlexToNumberMap.put(floatFlex, numbers);
		}

		for (AcccurrentFormula formula : matchFormulas) {
			Range<Date> ageRange = formula.getAgeRange();
			// Formulas without an age range add nothing.
			if (ageRange == null) {
				continue;
			}
			AgeAmountVO sumAmountVO;
			if (formula.isCaculatebyExpireDate()) {
				sumAmountVO = group.sumUpExpireDateRange(ageRange.lowerEndpoint(), ageRange.upperEndpoint());
			} else {
				sumAmountVO = group.sumUpBizDateRange(ageRange.lowerEndpoint(), ageRange.upperEndpoint());
			}
			// Local-currency formulas take the local balance, others the original-currency
			// balance.
			formula.add(formula.isLocalCurrency()?sumAmountVO.getAmountBal():sumAmountVO.getAmountBalFor(), curRowFlexToNumberMap);
		}
	}

	private List<String> getOrderByList() {
		List<String> orderBy = new ArrayList<>(8);
		orderBy.add("accountid");
		orderBy.add("currencyfor");
		orderBy.addAll(flexIndexs);
		return orderBy;
	}

	/**
	 * Per formula key, 'v' holds the amount and 'success' is true, or 'v' is null, 'success' is
	 * false and 'failmsg' holds the error.
	 */
	private Map<String, Map<String, Object>> getFormulaAmount(){
		Map<String,Map<String,Object>> resultMap = new HashMap<>(1024);
		for (AcccurrentFormula formula : formulas) {
			Map<String,Object> acctValueMap = new HashMap<>(8);
			if (StringUtils.isBlank(formula.getErrorMsg())) {
				acctValueMap.put("v", formula.getFormulaAmount());
				acctValueMap.put("success", true);
				acctValueMap.put("failmsg", null);
			}
			else {
				acctValueMap.put("v", null);
				acctValueMap.put("success", false);
				acctValueMap.put("failmsg", formula.getErrorMsg());
			}
			resultMap.put(formula.getKey(), acctValueMap);
		}
		return resultMap;
	}

	private void initAccountCurrencyParam(AcccurrentFormula formula) {
		Long currencyId = initCurrency(formula);
		// The formula is registered under every id that getAllLeafAccounts returns for its
		// accounts.
		Set<Long> allLeafAcctIds = getAllLeafAccountIds(formula);

		for (long accountId : allLeafAcctIds) {
			AcctCurrencyKey acctCurrencyKey = new AcctCurrencyKey(accountId, currencyId);
			Set<AcccurrentFormula> formulaSet = accountCurrencyMap.computeIfAbsent(acctCurrencyKey,(x) -> new HashSet<>(8));
			formulaSet.add(formula);
		}
	}

	private Set<Long> getAllLeafAccountIds(AcccurrentFormula formula) {
		Set<Long> allLeafAcctIds = new HashSet<>(64);
		Set<Long> accountIds = formula.getAccountIds();
		for (long accountId : accountIds) {
			allLeafAcctIds.addAll(numIDParam.getAllLeafAccounts(accountId));
		}
		return allLeafAcctIds;
	}

	/**
	 * Returns null for base currency, matching the key dealRecordRow looks up for base currency;
	 * an unknown currency number becomes 0.
	 */
	private Long initCurrency(AcccurrentFormula formula){
		String currencyNum = formula.getCurrencyNumber();
		if (BASECURRENCY.equals(currencyNum) || StringUtils.isEmpty(currencyNum)){
			return null;
		}
		else {
			Long currencyId = currencyNumberToIdsMap.get(currencyNum) == null ? 0L : currencyNumberToIdsMap.get(currencyNum);
			return currencyId;
		}

	}

	private void initFlexAccountCurrencyParam(){
		for (AcccurrentFormula formula : formulas) {
			Tuple<Set<Long>, Map<String, Set<Object>>> acctToAssistTuple = AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), numIDParam, formula.getKey());
			// A formula with no resolved account gets an error and is not indexed, so no row can
			// match it and its result reports failure.
			if (acctToAssistTuple.item1.isEmpty()) {
				formula.setErrorMsg(String.format(ResManager.loadKDString("公式的科目可能没分配权限","BCMBalanceParamParseUtils_7", "fi-gl-mservice", new Object[0])));
				continue;
			}
			formula.setAccountIds(acctToAssistTuple.item1);

			// Flex names come from the assist-to-flex map; an unmapped assist number adds null.
			List<String> floatFlexList = new ArrayList<>(8);
			List<String> floatAssistNumberList = formula.getFloatAssistNumbers();
			Map<String, String> assistToFlexMap = numIDParam.getAssistToFlexMap();
			for (String floatAssistNumber : floatAssistNumberList) {
				String flex = assistToFlexMap.get(floatAssistNumber);
				floatFlexList.add(flex);
			}
			formula.setFloatFlexList(floatFlexList);
			floatFlexSet.addAll(floatFlexList);
			List<String> nonFloatFlexList = new ArrayList<>(8);
			List<String> nonFloatAssistNumberList = formula.getNonFloatAssistNumbers();
			for (String nonFloatAssistNumber : nonFloatAssistNumberList) {
				String flex = assistToFlexMap.get(nonFloatAssistNumber);
				nonFloatFlexList.add(flex);
			}
			// Only the parsed entries whose flex is non-floating are kept for the formula.
			Map<String, Set<Object>> nonFloatMap = acctToAssistTuple.item2.entrySet().stream()
					.filter(x -> nonFloatFlexList.contains(x.getKey()))
					.collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
			formula.setNonFloatAssgrpMap(nonFloatMap);
			initAccountCurrencyParam(formula);
		}
		// Filled after the loop, so it holds every flex value of the param's map, not just those
		// that formulas use.
		flexIndexs.addAll(numIDParam.getAssistToFlexMap().values());
		//浮动核算维度：值到编码的映射
		initFloatFlexToValToNumbersMap();
	}

	/**
	 * Inverts the param's number-to-objects map for each floating flex; numbers A and B both
	 * resolving to object X give X mapped to {A, B}.
	 */
	private void initFloatFlexToValToNumbersMap(){
		Map<String, Map<String, Set<Object>>> floatFlexValsMap = numIDParam.getFloatFlexValsMap();
		for (String floatFlex : floatFlexSet) {
			Map<String, Set<Object>> numberToObjsMap = floatFlexValsMap.get(floatFlex);
			Map<Object, Set<String>> objToNumbersMap = new HashMap<>(1024);
			for (Map.Entry<String, Set<Object>> entry : numberToObjsMap.entrySet()) {
				Set<Object> objs = entry.getValue();
				String number = entry.getKey();
				for (Object obj : objs) {
					Set<String> numbers = objToNumbersMap.computeIfAbsent(obj, x -> new HashSet<>(4));
					numbers.add(number);
				}

			}
			floatFlexToValToNumbersMap.put(floatFlex, objToNumbersMap);
		}
	}

}
