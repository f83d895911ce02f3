/*
 * Turns the account-and-assist strings of a batch of formulas into database ids for one org,
 * account table and booked date, so later code can match data by id. The constructor does all the
 * work: each formula string is split into account numbers, account ranges and assist-type values;
 * then accounts valid on the booked date are looked up; each collected account is mapped to the
 * master ids of its leaf accounts; and assist values are resolved per assist type. Assist values
 * take four forms: an explicit comma list, a bracketed range or standard#group spec, '@' for
 * values supplied in refParamMap, and blank for every value. Results stay in instance maps read
 * through the getters, and format errors are collected per formula in errorInfoMap rather than
 * thrown.
 */
package kd.fi.gl.acccurrentfloat.formater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.ReClassUtils;

/**
 * acct number to id param
 */
public class AccountNumIDParam {
	private static final String ASSIST_TYPE = "bd_asstacttype";
	private static final String FLEXFIELD = "flexfield";
	private static final String VALUETYPE = "valuetype";
	/**
	 * Formula key to a localized message for a formula whose string was malformed; such a formula
	 * contributes no accounts or assists.
	 */
	private Map<String, String> errorInfoMap = new HashMap<>(32);

	private Set<String> acctNumberSet = new HashSet<>(64);
	/**
	 * Bracketed account ranges kept exactly as written, e.g. "[1001,1002]"; the same string
	 * becomes the key in acctRangeKeyToIdsMap.
	 */
	private Set<String> acctRangeNumberSet = new HashSet<>(32);
	/**
	 * key is assist type， value is val number list
	 */
	private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>(64);

	/**
	 * Assist type number to the range strings given for it, each either a bracketed pair or a
	 * value containing '#'.
	 */
	private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>(64);
	/**
	 * key is flex, value is Map<number, Set<Object>
	 */
	private Map<String, Map<String, Set<Object>>>  floatFlexValsMap = new HashMap<>(8);

	/**
	 * Filled only for '@' assists: flex field to a map from value number to ids, or to the number
	 * itself when the assist type has no entity.
	 */
	public Map<String, Map<String, Set<Object>>> getFloatFlexValsMap() {
		return floatFlexValsMap;
	}

	/**
	 * Account number to account id, filled both by the plain list query and by the range query.
	 */
	private Map<String, Long> acctNumberToIdsMap = new HashMap<>(64);
	/**
	 * Raw range string to the ids of the accounts kept at the range's first level.
	 */
	private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(32);

	/**
	 * All the child nodes of the account
	 * Key is acctID, value is masterId of leaf account
	 */
	private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(64);
	/**
	 * Union of the leaf master ids found for any collected account.
	 */
	private Set<Long> allLeafMasterIds = new HashSet<>();
	/**
	 * assist to flex
	 */
	private Map<String, String> assistToFlexMap = new HashMap<>(8);
	/**
	 * assist val ids map, key is number,*number, value is objList
	 */
	private Map<String, Set<Object>> assistValNumberToObjMap = new HashMap<>(1024);
	/**
	 * Keyed "assist*rangeString", e.g. "dept*[01,05]"; holds ids, or the plain split values for
	 * assist types without an entity.
	 */
	private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);

	/**
	 * if assist number of value is empty
	 */
	private Set<String> assistNumberAllVal = new HashSet<>(8);

	/**
	 * if assist number of value is @, only for float assist
	 */
	private Set<String> floatAssistNumberList = new HashSet<>(8);
	/**
	 * assist number of the flex, all value of the flex
	 */
	private Set<String> flexAllVal = new HashSet<>(8);
	/**
	 * Cache of standard ids keyed "entity*standardNumber"; an unknown standard is cached as 0.
	 */
	private Map<String, Long> standardMap = new HashMap<>(8);  //standard number and id
	/**
	 * Cache of group detail results keyed "entity*groupNumber".
	 */
	private Map<String, DataSet> groupMap = new HashMap<>(8);  //key is number, value is dataset

	/**
	 * Value text marking an assist whose values are supplied at run time through refParamMap.
	 */
	private static final String FLOAT_SIGN = "@";

	private Long orgId;
	private Long bookTypeId;
	private Long acctTableId;
	private Date bookedDate;
	/**
	 * All queries run inside the constructor, so the instance is fully populated once it returns;
	 * formulas must be non-null.
	 */
	public AccountNumIDParam(Long orgId, Long bookTypeId, Long acctTableId,
							 List<AcccurrentFormula> formulas, Date bookedDate, Map<String, Object> refParamMap) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		this.bookedDate = bookedDate;
		parseAcctFormula(formulas, refParamMap);
	}

	private void parseAcctFormula(List<AcccurrentFormula> formulas, Map<String, Object> refParamMap) {
		for (AcccurrentFormula formula : formulas) {
			String acctToAssistStr = formula.getAcctAssistListStr();
			getBatchAcctAndAssist(acctToAssistStr, formula);
		}
		// Accounts are limited to those the org may use, valid on bookedDate (start on or before
		// it, end on or after it), and in the given account table.
		QFilter facctBaseData = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		facctBaseData = facctBaseData.and(new QFilter("startdate", "<=", bookedDate)).and(new QFilter("enddate", ">=", bookedDate));
		facctBaseData = facctBaseData.and(new QFilter("accounttable", "=", acctTableId));
		// Order matters: queryDLAndALAcct and queryAcctAllLeaf match against acctNumberToIdsMap,
		// which queryAcctId fills; each step receives its own copy of the filter.
		queryAcctId(facctBaseData.copy());
		queryDLAndALAcct(facctBaseData.copy());
		queryAssistId(refParamMap);
	}

	/**
	 * map every queried account to its leaf accounts; an account without leaves maps to itself
	 * @param facctBaseData
	 */
	private void queryDLAndALAcct(QFilter facctBaseData) {
		// Collects the ids of both plain and range-resolved accounts, since both need a leaf set.
		Set<Long> acctIds = new HashSet<>();
		acctIds.addAll(acctNumberToIdsMap.values());
		for (Collection<Long> ids : acctRangeKeyToIdsMap.values()) {
			acctIds.addAll(ids);
		}
		queryAcctAllLeaf(facctBaseData.copy());
		for (Long l : acctIds) {
			long acctId = l;
			Set<Long> allLeafAcctIds = acctToAllLeafMap.get(acctId) == null ? new HashSet<>() : acctToAllLeafMap.get(acctId);
			// An account for which queryAcctAllLeaf recorded nothing maps to a one-element set
			// holding its own account id, so getAllLeafAccounts is non-null for every collected
			// account.
			if (allLeafAcctIds.isEmpty()) {
				allLeafAcctIds.add(acctId);
				acctToAllLeafMap.put(acctId, allLeafAcctIds);
			}
		}
	}

	/**
	 * query all leaf account
	 */
	private void queryAcctAllLeaf(QFilter baseFilter) {
		// Each leaf account in scope is read once; every '_'-separated part of its longnumber that
		// equals a collected account number links the leaf to that account, e.g. "1001_100101"
		// with 1001 collected adds the leaf's master id to account 1001's set.
		DataSet leafAcctSet = this.queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, number, longnumber", new QFilter[]{baseFilter, new QFilter("isleaf", "=", '1')});
		for (Row row : leafAcctSet) {
			String longNumber = row.getString("longnumber");
			String[] split = longNumber.split("_");
			for (String number : split) {
				if (acctNumberToIdsMap.get(number) != null) {
					long acctId = acctNumberToIdsMap.get(number);
					Set<Long> leafSet = acctToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<>());
					leafSet.add(row.getLong("masterid"));
					allLeafMasterIds.add(row.getLong("masterid"));
				}
			}
		}
	}

	/**
	 * query assist value and range
	 * @param refParamMap
	 */
	private void queryAssistId(Map<String, Object> refParamMap) {
		// Every assist type referenced in any of the four value forms is resolved in a single type
		// query.
		Set<String> asstactTypeNumbers = new HashSet<>();
		asstactTypeNumbers.addAll(floatAssistNumberList);
		asstactTypeNumbers.addAll(assistNumberAllVal);
		if (!assistToValNumbersMap.keySet().isEmpty()) {
			asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
		}
		if (!assistToValRangeNumbersMap.keySet().isEmpty()) {
			asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
		}
		Map<String, Long> numberToDetailGroupMap = new HashMap<>();
		Map<String, String> assistNnumberToEntityMap = new HashMap<>();
		// Must run first: it fills assistToFlexMap, which the float branch of queryMulAssistIds
		// and the flexAllVal loop below both read.
		this.getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
		this.queryMulAssistIds(assistNnumberToEntityMap, numberToDetailGroupMap, assistToValNumbersMap, false);
		//prepare float assistNumberMap
		Map<String, Set<String>> floatAssistNumberMap = new HashMap<>(8);
		for (String floatAssistNumber : floatAssistNumberList) {
			// refParamMap must hold a List<String> of value numbers under each '@' assist number.
			List<String> valNumberList = (List<String>)refParamMap.get(floatAssistNumber);
			Set<String> valNumberSet = new HashSet<>(valNumberList);
			floatAssistNumberMap.put(floatAssistNumber, valNumberSet);
		}
		this.queryMulAssistIds(assistNnumberToEntityMap, numberToDetailGroupMap, floatAssistNumberMap, true);
		this.queryRangeAssistId(assistNnumberToEntityMap, numberToDetailGroupMap);
		// Blank-valued assists mean every value, so only their flex field is recorded and no ids
		// are queried for them.
		for (String assistNumber : assistNumberAllVal) {
			String flex = assistToFlexMap.get(assistNumber);
			if (!StringUtils.isBlank(flex)) {
				flexAllVal.add(flex);
			}
		}
	}

	/**
	 * 查询核算项目和值，批量查询
	 * @param assistNnumberToEntityMap</br> key is assist, value is entity
	 * @param numberToDetailGroupMap</br> key is detail assist, value is group id
	 * @param assistNumberToValsMap
	 * @param isFloatFlex
	 */
	private void queryMulAssistIds(
			Map<String, String> assistNnumberToEntityMap,
			Map<String, Long> numberToDetailGroupMap,
			Map<String, Set<String>> assistNumberToValsMap,
			boolean isFloatFlex) {
		// The list is reused for each assist type and cleared at the start of each entry.
		List<QFilter> filters = new ArrayList<>();
		MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
		for (Map.Entry<String, Set<String>> entry : assistNumberToValsMap.entrySet()) {
			String assistNumber = entry.getKey();
			String entityId = assistNnumberToEntityMap.get(assistNumber);
			Set<String> valNumbers = entry.getValue();
			filters.clear();
			// The org base-data filter is added only for a non-zero org and an assist type with a
			// known entity.
			if (orgId != 0 && entityId != null) {
				QFilter fbasedata = this.dealBasedataFilter(entityId, orgId);
				if (fbasedata != null) {
					filters.add(fbasedata);
				}
			}
			// Detail assistant values are narrowed to the group id recorded by
			// getFlexToAssistTypeMap.
			if ("bos_assistantdata_detail".equals(entityId)) {
				//getGroup
				long assistGroupId = numberToDetailGroupMap.get(assistNumber);
				filters.add(new QFilter("group", "=", assistGroupId));
			}
			Map<String, Set<Object>> assistNumberToObjsMap = new HashMap<>();
			// With no entity (value type "3", any other unmatched type, or an assist type not
			// returned by the type query) the values are kept as text, each number mapping to
			// itself.
			if (entityId == null) {
				for (String vnum : valNumbers) {
					Set<String> txtSet = new HashSet<>(2);
					txtSet.add(vnum);
					Set<Object> objsVal = assistNumberToObjsMap.computeIfAbsent(vnum, x -> new HashSet<>());
					objsVal.addAll(txtSet);
				}
			} else {
				//basedata and detail assistant
				Map<String, Set<Long>> numberToIdsMap = detailHelper.getDetailAssists(entityId, valNumbers, filters);
				for (Map.Entry<String, Set<Long>> idEntry : numberToIdsMap.entrySet()) {
					String number = idEntry.getKey();
					Set<Long> valSet = idEntry.getValue();
					Set<Object> objsVal = assistNumberToObjsMap.computeIfAbsent(number, x -> new HashSet<>());
					objsVal.addAll(valSet);
				}
			}
			// '@' results are stored whole under the assist type's flex field, replacing any
			// earlier map for that flex.
			if (isFloatFlex) {
				floatFlexValsMap.put(assistToFlexMap.get(assistNumber), assistNumberToObjsMap);
				continue;
			}
			// Other results are flattened under the key "assist*value", e.g. assist "dept" with
			// value "01" gives "dept*01".
			for (Map.Entry<String, Set<Object>> numberEntry : assistNumberToObjsMap.entrySet()) {
				assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
			}
		}

	}

	private void queryRangeAssistId(Map<String, String> assistNnumberToEntityMap,
			Map<String, Long> numberToDetailGroupMap) {
		MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
		List<QFilter> filters = new ArrayList<>();
		// Each range string is resolved separately and stored under "assist*" plus the string as
		// written, e.g. "dept*[01,05]".
		for (Map.Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
			String assistNumber = entry.getKey();
			String entityId = assistNnumberToEntityMap.get(assistNumber);
			Set<String> rangeValNumber = entry.getValue();
			filters.clear();
			QFilter fbasedata = null;
			// The org filter is held aside here and added only for bracketed ranges; '#' values
			// are looked up by group without it.
			if (orgId != 0 && entityId != null) {
				fbasedata = this.dealBasedataFilter(entityId, orgId);
			}
			if ("bos_assistantdata_detail".equals(entityId)) {
				//getGroup
				long assistGroupId = numberToDetailGroupMap.get(assistNumber);
				filters.add(new QFilter("group", "=", assistGroupId));
			}
			for (String assistRangeNumber : rangeValNumber) {
				String key = assistRangeNumber;
				Set<Object> assistValIds = new HashSet<>();
				List<QFilter> rangFilters = new ArrayList<>(8);
				rangFilters.addAll(filters);
				// A value containing '#' is read as standard#group; any other value is a bracket
				// pair whose brackets are stripped, e.g. "[01,05]" gives bounds "01" and "05".
				boolean isNoCategory = assistRangeNumber.contains("#");
				if (!isNoCategory) {
					assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
				}
				String[] assisttContinueNumbers = assistRangeNumber.split(",");
				// Without an entity the split parts are stored as text, e.g. "[01,05]" gives
				// {"01","05"}, not the numbers lying between them.
				if (entityId == null) {
					assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
					assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
					continue;
				}
				DataSet assistSet = null;
				if (!isNoCategory) {
					if (fbasedata != null) {
						rangFilters.add(fbasedata.copy());
					}
					assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), rangFilters, "masterid", entityId);
				} else {
					assistSet = queryAssistValByGroup(assistRangeNumber, entityId);
				}
				// A null result (anything other than exactly two bounds, or a '#' value that does
				// not split into two parts) leaves this range without an entry.
				if (assistSet == null) {
					continue;
				}
				for (Row row : assistSet) {
					assistValIds.add(row.getLong("masterid"));
				}
				// For entities with a parent hierarchy, bracketed ranges gain further ids from the
				// detail helper, which uses the group filter but not the org filter.
				if (!isNoCategory && detailHelper.hasParent(entityId)) {
					Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
					assistValIds.addAll(assistValIds1);
				}
				assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
			}
		}
	}

	/**
	 * deal base data filter by org
	 * @param entityId
	 * @param orgId
	 * @return
	 */
	private QFilter dealBasedataFilter(String entityId, long orgId) {
		QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
		return qf;
	}

	/**
	 * get flex to assist type, and fill assist number to entity and detail group maps
	 * @param numberToEntityMap
	 * @param numberToDetailGroupMap
	 * @param asstactTypeNumbers
	 */
	private void getFlexToAssistTypeMap(
			Map<String, String> numberToEntityMap,
			Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
		QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
		// Only assist types with flexid 2 are read; any other referenced type gets no entity and
		// no flex field.
		QFilter flexidFilter = new QFilter("flexid", "in", 2);
		DataSet asstactSet = this.queryDataSet(this.getClass().getName(), ASSIST_TYPE, "number,valuetype,assistanttype,valuesource,flexfield", new QFilter[]{fnumber, flexidFilter});
		for (Row row : asstactSet) {
			long assistGroupId = 0;
			String valType = row.getString(VALUETYPE);
			String entityId = null;
			// The value type decides the lookup: "1" uses the entity named in valuesource, "2"
			// uses detail assistant data under the assistanttype group, and "3" or anything else
			// keeps values as text.
			switch (valType) {
			case "1":
				entityId = row.getString("valuesource");
				break;
			case "2":
				entityId = "bos_assistantdata_detail";
				assistGroupId = row.getLong("assistanttype");
				break;
			case "3":
				entityId = null;
				break;
			default:
				break;
			}
			String number = row.getString("number");
			String flex = row.getString(FLEXFIELD);
			assistToFlexMap.put(number, flex);
			// A zero group id is not recorded.
			if (assistGroupId != 0) {
				numberToDetailGroupMap.put(number, assistGroupId);
			}
			numberToEntityMap.put(number, entityId);
		}
	}

	/**
	 * split "account|assist|value|..." into account numbers and assist values
	 * @param formula
	 */
	private void getBatchAcctAndAssist(String acctAssistListStr, AcccurrentFormula formula) {
		// Adding a space after each '|' keeps empty trailing parts, which split would otherwise
		// drop: "1001|dept|" becomes "1001| dept| " and splits into three parts, so the blank
		// value reads as all values instead of leaving an odd pair count.
		acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
		String[] accountValues = acctAssistListStr.split("\\|");
		String acctKeyId = formula.getKey();
		String accountNumberStr = "";
		if (accountValues.length == 1) {
			accountNumberStr = accountValues[0];
		} else {
			// After the account part, the parts must form assist/value pairs; e.g. "1001|dept"
			// leaves one part after the account, so the formula is rejected.
			if ((accountValues.length - 1) % 2 != 0) {
				this.errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目核算维度格式错误", "AccountNumIDParam_0", "fi-gl-mservice"));
				return;
			}
			accountNumberStr = accountValues[0];
		}
		// This also catches a string that starts with '|', whose first part is empty.
		if (StringUtils.isEmpty(accountNumberStr)) {
			this.errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目编码不能为空", "AccountNumIDParam_1", "fi-gl-mservice"));
			return;
		}
		this.collectAccountNumbers(accountNumberStr);
		this.collectAssistNumbers(accountValues, formula);
	}

	private void collectAssistNumbers(String[] accountValues, AcccurrentFormula formula) {
		// Names and values are trimmed to undo the space added before splitting; a pair with a
		// blank assist number is skipped.
		for (int i = 1; i < accountValues.length; i += 2) {
			String assistNumber = accountValues[i].trim();
			if (StringUtils.isBlank(assistNumber)) {
				continue;
			}
			Set<String> vals = new HashSet<>();
			String rangeVals = "";
			String valStr = accountValues[i + 1].trim();
			if (!StringUtils.isBlank(valStr)) {
				if (FLOAT_SIGN.equals(valStr)) {
					floatAssistNumberList.add(assistNumber);
					formula.addFloatAssistNumber(assistNumber);
				} else if (valStr.startsWith("[") && valStr.endsWith("]") || valStr.contains("#")) {
					rangeVals = valStr;
					Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null ? new HashSet<>() : assistToValRangeNumbersMap.get(assistNumber);
					rangeValNumbers.add(rangeVals);
					assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
					formula.addNonFloatAssistNumber(assistNumber);
				} else {
					// A plain value is a comma list, merged across formulas into the values
					// already collected for the same assist type.
					String[] valList = valStr.split(",");
					vals.addAll(Arrays.asList(valList));
					Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
					if (valNumbers == null) {
						valNumbers = new HashSet<>();
						valNumbers.addAll(vals);
					} else {
						if (valNumbers.size() == 0) {
							continue;
						}
						valNumbers.addAll(vals);
					}
					assistToValNumbersMap.put(assistNumber, valNumbers);
					formula.addNonFloatAssistNumber(assistNumber);
				}
			} else {
				assistNumberAllVal.add(assistNumber);
				formula.addNonFloatAssistNumber(assistNumber);
			}
		}
	}

	private void collectAccountNumbers(String accountNumberStr) {
		// A string with both '[' and ']' is kept whole as one range; otherwise it is a comma list,
		// e.g. "1001,1002" adds two numbers.
		boolean isContinueAcct = isContinueNumber(accountNumberStr);
		if (!isContinueAcct) {
			String[] accts = accountNumberStr.split(",");
			acctNumberSet.addAll(Arrays.asList(accts));
		} else {
			acctRangeNumberSet.add(accountNumberStr);
		}
	}

	private boolean isContinueNumber(String numberStr) {
		if (!StringUtils.isBlank(numberStr)) {
			return numberStr.contains("[") && numberStr.contains("]");
		}
		return false;
	}

	private void queryAcctId(QFilter facctBaseData) {
		QFilter fnumbers = new QFilter("number", "in", acctNumberSet);
		List<QFilter> filters = new ArrayList<>();
		filters.add(facctBaseData.copy());
		filters.add(fnumbers);
		// Plain numbers are fetched in one query; a number not valid for the org, table or date
		// gets no entry.
		DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", "id, number, masterid,dc", filters);
		for (Row row : acctSet) {
			long acctId = row.getLong("id");
			String number = row.getString("number");
			acctNumberToIdsMap.put(number, acctId);
		}
		for (String acctRangeNumber : acctRangeNumberSet) {
			List<QFilter> rangFilters = new ArrayList<>();
			rangFilters.add(facctBaseData.copy());
			String key = acctRangeNumber;
			// The brackets are stripped and the text split on ',' into the two bounds, e.g.
			// "[1001,1002]" gives 1001 and 1002.
			acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
			String[] acctContinueNumbers = acctRangeNumber.split(",");
			DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters, "id,masterid,dc,level,number", "bd_accountview");
			Set<Long> acctIds = new HashSet<>();
			int level = 0;
			// Rows come ordered by number, and only those at the first row's level are kept: for
			// "[1001,1002]" with 1001 at level 1, a level-2 child such as 100101, which sorts
			// between the bounds, is dropped.
			for (Row row : rangeAcctSet) {
				if (level == 0) {
					level = row.getInteger("level");
				}
				if (level != row.getInteger("level")) {
					continue;
				}
				long acctId = row.getLong("id");
				acctIds.add(acctId);
				// Range members are also added by number so that queryAcctAllLeaf can link leaves
				// to them.
				acctNumberToIdsMap.put(row.getString("number"), acctId);
			}
			acctRangeKeyToIdsMap.put(key, acctIds);
		}
	}

	/**
	 * query records whose number lies between the two given numbers; null unless exactly two are given
	 * @param acctNumbers
	 * @param filters
	 * @param sel
	 * @param entityName
	 * @return
	 */
	private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityName) {
		// Bounds are inclusive and compared on the number field, with results sorted by number;
		// the given filter list is copied, not changed.
		if (acctNumbers != null && acctNumbers.size() == 2) {
			String acctNumber0 = acctNumbers.get(0);
			String acctNumber1 = acctNumbers.get(1);
			QFilter filterMin = new QFilter("number", ">=", acctNumber0);
			QFilter filterMax = new QFilter("number", "<=", acctNumber1);
			List<QFilter> filterList = new ArrayList<>();
			filterList.addAll(filters);
			filterList.add(filterMin);
			filterList.add(filterMax);
			DataSet acctSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName, sel, filterList.toArray(new QFilter[0]), "number");
			return acctSet;
		}
		return null;
	}

	/**
	 * query all leaf of given category
	 * @param categoryNumber
	 * @param entityId
	 * @return
	 */
	private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
		// Groups are read from the entity's "group" table; the spec may be a "[a,b]" range, a
		// comma list or a single number.
		entityId = entityId + "group";
		String[] assisttContinueNumbers = null;
		String sel = "parent pid, id, isleaf";
		DataSet dataSet = null;
		if (categoryNumber.startsWith("[")) {
			categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
			assisttContinueNumbers = categoryNumber.split(",");
			dataSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<>(), sel, entityId);
		} else if (categoryNumber.contains(",")) {
			String[] categroyList = categoryNumber.split(",");
			QFilter fid = new QFilter("number", "in", categroyList);
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel, new QFilter[]{fid}, null);
		} else {
			QFilter fid = new QFilter("number", "=", categoryNumber);
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel, new QFilter[]{fid}, null);
		}
		Set<Long> allIds = new HashSet<>();
		Set<Long> noLeafIds = new HashSet<>();
		// The returned set holds every matched group and all of its descendants, leaf or not.
		this.getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
		this.getAllLeaf(noLeafIds, entityId, allIds);
		return allIds;
	}

	/**
	 * 基础资料的分组明细
	 * @param categoryNumber
	 * @param entityId
	 * @return
	 */
	private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
		// The detail column name is the entity id minus its first three characters, e.g. "bd_xyz"
		// gives "xyz"; it is selected under the alias masterid.
		String groupKey = entityId.substring(3);
		String[] categoryList = categoryNumber.split("#");
		// Exactly one '#' is required, e.g. "S1#G1" gives standard S1 and group G1; otherwise null
		// is returned and the caller skips the range.
		if (categoryList.length != 2) {
			return null;
		}
		String standardNumber = categoryList[0];
		long standardId = 0L;
		// The standard id is looked up once per entity and number; if no row matches, 0 is cached
		// and used in the detail filter.
		if (standardMap.get(entityId + "*" + standardNumber) == null) {
			DataSet standardSet = this.queryDataSet(this.getClass().getName(), entityId + "groupstandard", "id", new QFilter[]{new QFilter("number", "=", standardNumber)});
			for (Row row : standardSet) {
				standardId = row.getLong("id");
			}
			standardMap.put(entityId + "*" + standardNumber, standardId);
		} else {
			standardId = standardMap.get(entityId + "*" + standardNumber);
		}
		String groupNumber = categoryList[1];
		DataSet assistSet;
		// The detail result is cached per entity and group number and returned again when the same
		// group repeats.
		if (groupMap.get(entityId + "*" + groupNumber) == null) {
			Set<Long> allGroupIds = this.queryLeafCategory(groupNumber, entityId);
			QFilter fgid = new QFilter("group", "in", allGroupIds);
			QFilter fstandard = new QFilter("standard", "=", standardId);
			String sel = groupKey + " masterid";
			assistSet = this.queryDataSet(this.getClass().getName(), entityId + "groupdetail", sel, new QFilter[]{fgid, fstandard});
			groupMap.put(entityId + "*" + groupNumber, assistSet);
		} else {
			assistSet = groupMap.get(entityId + "*" + groupNumber);
		}
		return assistSet;
	}

	private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
		DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
		return assistSet;
	}

	/**
	 * Walks the group tree one level per query: the children of the current non-leaf ids are read,
	 * the set is cleared and refilled with the children that are themselves non-leaf, and the
	 * recursion stops when a level has none.
	 */
	private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
		if (noLeafIds.isEmpty()) {
			return;
		}
		QFilter fid = new QFilter("parent", "in", noLeafIds);
		String sel = "id, isleaf";
		DataSet childSet = this.queryDataSet(this.getClass().getName(), entityId, sel, new QFilter[]{fid});
		noLeafIds.clear();
		this.getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
		this.getAllLeaf(noLeafIds, entityId, leafIds);
	}

	/**
	 * get leaf id and no leaf id
	 * @param childSet
	 * @param noLeafIds
	 * @param allIds
	 */
	private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
		// A null set, e.g. from a range without exactly two bounds, adds nothing.
		if (childSet == null) {
			return;
		}
		for (Row row : childSet) {
			long id = row.getLong("id");
			// Every id goes into allIds; non-leaf ids also go into noLeafIds for the next level.
			if (row.getBoolean("isleaf")) {
				allIds.add(id);
				continue;
			}
			allIds.add(id);
			noLeafIds.add(id);
		}
	}

	/**
	 * Returns the live map, so callers see and can change this object's state.
	 */
	public Map<String, Long> getAcctNumberToIdsMap() {
		return acctNumberToIdsMap;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
		return acctRangeKeyToIdsMap;
	}

	/**
	 * Returns null for an account id that was not collected from the formulas.
	 */
	public Set<Long> getAllLeafAccounts(Long accountId) {
		return acctToAllLeafMap.get(accountId);
	}

	public Set<Long> getAllLeafMasterIds() {
		return allLeafMasterIds;
	}

	public Map<String, String> getAssistToFlexMap() {
		return assistToFlexMap;
	}

	/**
	 * Keys have the form "assist*value".
	 */
	public Map<String, Set<Object>> getassistValNumberToObjMap() {
		return assistValNumberToObjMap;
	}

	public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
		return assistValRangeNumberToObjsMap;
	}

	public Map<String, String> getErrorInfoMap() {
		return errorInfoMap;
	}
}
