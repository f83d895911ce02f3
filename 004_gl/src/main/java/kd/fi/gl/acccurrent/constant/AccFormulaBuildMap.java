/*
 * Indexes one formula under every account and assist-value combination it covers. buildMap reads
 * the dimension value sets from the first value of the account-to-assist map and keeps the
 * dimensions that carry values. It turns each element produced by IntArraySequenceIterator into an
 * assist map and files the formula under an AcctAssistKey for each leaf account's master id. Both
 * output arguments are filled in place, so calls for different formulas accumulate into the same
 * maps.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acccurrent.iterator.IntArraySequenceIterator;
import kd.fi.gl.acccurrent.iterator.IntArraySequenceIteratorBuilder;

public class AccFormulaBuildMap {

	private static final Log log = LogFactory.getLog(AccFormulaBuildMap.class);

	private AccountNumIDParam numIDParam;
	private Map<Long, Map<String, Set<Object>>> acctToAssistMap;

	public AccFormulaBuildMap(AccountNumIDParam numIDParam, Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
		this.numIDParam = numIDParam;

		this.acctToAssistMap = acctToAssistMap;
	}

	public void buildMap(AcccurrentFormula formula, Map<AcctAssistKey, Set<AcccurrentFormula>> acctAssistFormulaKeyMap, Set<Set<String>> valFlexsSet) {

		if (DebugTrace.enable()) {
			logInfo("buildMap param(formula):" + SerializationUtils.toJsonString(formula));
			logInfo("buildMap param(acctAssistFormulaKeyMap):" + SerializationUtils.toJsonString(acctAssistFormulaKeyMap));
			logInfo("buildMap param(valFlexsSet):" + SerializationUtils.toJsonString(valFlexsSet));
		}

		IntArraySequenceIteratorBuilder builder = new IntArraySequenceIteratorBuilder();

		// Only the first account's assist map is read, and its dimensions and values are used for
		// every account key in the loop below.
		Collection<Map<String, Set<Object>>> coll = acctToAssistMap.values();
		Map<String, Set<Object>> assMap = new HashMap<>(coll.size());
		if (!coll.isEmpty()) {
			assMap.putAll(coll.iterator().next());
		}

		Set<String> valFlexs = new HashSet<>(assMap.size());

		for (Entry<String, Set<Object>> assEntry : assMap.entrySet()) {

			String flex = assEntry.getKey();
			Set<Object> vals = assEntry.getValue();
			// A dimension with null or empty values is left out of both valFlexs and the builder,
			// so it adds no entry to the assist maps.
			if (vals == null || vals.isEmpty()) {
				continue;
			}

			valFlexs.add(flex);
			Set<Object> valSet = new HashSet<>(vals.size());
			for (Object val : vals) {
				// Values that are themselves Sets are flattened one level into valSet, so the
				// values A and {B,C} become the three values A, B and C.
				if (val instanceof Set) {
					@SuppressWarnings("unchecked")
					Set<Object> setV = (Set<Object>) val;
					valSet.addAll(setV);
				} else {
					valSet.add(val);
				}
			}

			builder.addArrayValue(valSet.toArray(new Object[0]));
		}
		// valFlexsSet 所有辅助核算维度 key：辅助核算维度数字
		Set<String> flexSet = new HashSet<>(valFlexs.size());
		flexSet.addAll(valFlexs);
		// A copy of the valued dimension names is added, so later changes to valFlexs do not reach
		// the caller's set.
		valFlexsSet.add(flexSet);

		// objFlexList 与 valFlexs 相对应
		IntArraySequenceIterator iterator = builder.build();
		List<Object[]> objFlexList = new LinkedList<>();
		while (iterator.hasNext()) {
			objFlexList.add(iterator.next().toArray());
		}

		for (Long acct : acctToAssistMap.keySet()) {

			// 获取末级科目
			Set<Long> leafAcctIds = numIDParam.getAllLeafAccounts(acct);
			for (Long leafAcctId : leafAcctIds) {
				Long masterId = numIDParam.getMasterIdByAcctId(leafAcctId);
				// 判断是否存在辅助维度
				if (valFlexs.isEmpty()) {
					Map<String, Object> assgMap = new HashMap<>(8);
					AcctAssistKey key = new AcctAssistKey(masterId, assgMap);
					Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key, k -> new HashSet<>(1024));
					tmpFormulas.add(formula);
					continue;
				}

				for (Object[] objFlex : objFlexList) {
					Map<String, Object> assgMap = new HashMap<>(8);
					int index = 0;
					// Values are matched to dimension names by position, following the iteration
					// order of valFlexs.
					for (String flexKey : valFlexs) {
						assgMap.put(flexKey, objFlex[index]);
						index++;
					}
					AcctAssistKey key = new AcctAssistKey(masterId, assgMap);
					// The set holds formula instances, and AcccurrentFormula does not override
					// equals, so separate instances with identical fields are both kept.
					Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key, k -> new HashSet<>(1024));

					tmpFormulas.add(formula);
				}
			}
		}
	}

	private void logInfo(String msg) {
		log.info("acctagedebug:" + msg);
	}
}
