/*
 * Resolves the account and assist-dimension references in a list of formulas into database IDs for
 * one org and account table, using account versions valid on the booked date. All the work runs in
 * the constructor. Each formula's pipe-separated string is parsed into account numbers, account
 * ranges, and per-assist-item value numbers, ranges or "all" markers. Accounts are then queried,
 * ranges are expanded to same-level accounts, and each account is mapped to its leaf descendants
 * and master IDs. Assist values are turned into ID sets, or kept as plain numbers for untyped
 * items. Results stay in instance maps read through getters, and bad formula strings are recorded
 * per formula key instead of thrown.
 */
package kd.fi.gl.acccurrent.formater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.ReClassUtils;

/**
 * Instances are filled once by the constructor. The getters return the live maps, so callers share
 * state with this object.
 */
public class AccountNumIDParam {
	//核算项
	private static final String ASSIST_TYPE = "bd_asstacttype";
	// 辅助维度.辅助核算项标识
	private static final String FLEXFIELD = "flexfield";
	/**
	 * Column holding the assist item's value type; getFlexToAssistTypeMap switches on its codes
	 * "1", "2" and "3".
	 */
	private static final String VALUETYPE = "valuetype";
	// 解析公式的错误信息, key:公式keyId, value:错误信息
	private Map<String, String> errorInfoMap = new HashMap<>();
	// 账号查询条件
	private Set<String> acctNumberSet = new HashSet<>();
	// 账号区间查询条件
	private Set<String> acctRangeNumberSet = new HashSet<>();
	// 辅助编码与核算维度的Map<核算维度>, key:辅助编码,value:核算维度编码集合
	// 辅助维度:核算维度
	private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>();
	// 核算维度区间:核算维度集合
	private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>();

	// 账号编码:ID
	private Map<String, Long> acctNumberToIdsMap = new HashMap<>();
	// 账号区间:科目ID集合
	private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>();
	// key: 科目ID, value: 主数据ID
	private Map<Long, Long> acctIdToMasterIdMap = new HashMap<>();
	// key: 科目ID, value: 所有最下级科目ID
	private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>();
	// 所有最下级科目的masterid
	private Set<Long> allLeafMasterIds = new HashSet<>();
	// key: 辅助编码, value: 辅助核算项标识
	private Map<String, String> assistToFlexMap = new HashMap<>();
	// key: 核算项编码*核算维度编码, value: 核算维度ID集合或编码
	private Map<String, Object> assistValNumberToObjMap = new HashMap<>();
	// key: 核算项编码*核算维度区间, value: 核算维度ID集合 Object
	private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>();
	// 核算维度取全部的核算项编码
	private Set<String> assistNumberAllVal = new HashSet<>();
	// flex下面的核算维度取全部
	private Set<String> flexAllVal = new HashSet<>();
	// 标准编码与ID的Map<标准> key:entityId*标准编码
	private Map<String, Long> standardMap = new HashMap<>();
	// 分组编码与明细信息的Map<分类> key:entityId*分类编码
	private Map<String, DataSet> groupMap = new HashMap<>();

	private Long orgId;
	private Long bookTypeId;
	// 科目表
	private Long acctTableId;

	// 记账日期, 用于科目版本过滤
	private Date bookedDate;

	/**
	 * Every query runs here, so a new instance hits the database. formulas must not be null, and
	 * bookedDate picks which account version counts.
	 */
	public AccountNumIDParam(Long orgId, Long bookTypeId, Long acctTableId, List<AcccurrentFormula> formulas, Date bookedDate) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		this.bookedDate = bookedDate;
		// Must run last, because it reads orgId, acctTableId and bookedDate, which are set above.
		parseAcctFormula(formulas);
	}

	/**
	 * Parsing must finish before the queries, because they read the number sets it fills.
	 * queryAcctId must run before queryDLAndALAcct, which reads acctNumberToIdsMap.
	 */
	private void parseAcctFormula(List<AcccurrentFormula> formulas) {
		for (AcccurrentFormula formula : formulas) {
			String acctToAssistStr = formula.getAcctAssistListStr();
			getBatchAcctAndAssist(acctToAssistStr, formula.getKey());
		}
		// 科目基础资料过滤, 按记账日期取有效版本
		QFilter facctBaseData = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		// Keeps only the account version where startdate <= bookedDate <= enddate.
		facctBaseData = facctBaseData.and(new QFilter("startdate", "<=", bookedDate)).and(new QFilter("enddate", ">=", bookedDate));
		// 科目表的过滤
		facctBaseData = facctBaseData.and(new QFilter("accounttable", "=", acctTableId));
		// Each consumer gets its own copy of the combined filter rather than the shared instance.
		queryAcctId(facctBaseData.copy());
		queryDLAndALAcct(facctBaseData.copy());
		queryAssistId();
	}

	/**
	 * 查询科目对应的masterid
	 */
	private void queyAllAcctFlexs(Set<Long> acctIds) {
		// Only id and masterid are read from the rows. Leaf accounts found here also get a
		// master-ID entry, not just the configured accounts.
		DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
				"id, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
				new QFilter[] { new QFilter("id", "in", acctIds) });
		for (Row row : acctSet) {
			long acctId = row.getLong("id");
			long masterId = row.getLong("masterid");

			acctIdToMasterIdMap.put(acctId, masterId);
		}
	}

	/**
	 * 查询ids所对应的所有leaf account的ID
	 */
	private void queryDLAndALAcct(QFilter facctBaseData) {
		// Gathers every configured account ID, both single numbers and members of ranges.
		Set<Long> acctIds = new HashSet<>();
		acctIds.addAll(acctNumberToIdsMap.values());
		for(Collection<Long> ids : acctRangeKeyToIdsMap.values()) {
			acctIds.addAll(ids);
		}
		// This call also adds each account's master ID to acctIds, so the self-mapping loop below
		// covers master IDs too.
		getMasterIdByAcctId(acctIds);
		// Leaf matching goes through acctNumberToIdsMap by number, not through acctIds.
		queryAcctAllLeaf(facctBaseData.copy());
		filterBaseAcct();
		// 如为最下级, 加到Map
		for (long acctId : acctIds) {
			Set<Long> allLeafAcctIds = acctToAllLeafMap.get(acctId) == null ? new HashSet<>()
					: acctToAllLeafMap.get(acctId);
			if (allLeafAcctIds.isEmpty()) {
				allLeafAcctIds.add(acctId);
				acctToAllLeafMap.put(acctId, allLeafAcctIds);
			}
		}
		// Collects every configured account and every leaf, so master IDs are known for all of
		// them.
		Set<Long> allActtIds = new HashSet<>();
		for(Map.Entry<Long, Set<Long>> entry : acctToAllLeafMap.entrySet()) {
			allActtIds.add(entry.getKey());
			allActtIds.addAll(entry.getValue());
		}
		queyAllAcctFlexs(allActtIds);
	}

	/**
	 * 过滤科目表不一致的账号的所有下级科目
	 */
	private void filterBaseAcct() {
		// No date filter is applied here, so a leaf stays in a set if any version of it exists in
		// this org's account table.
		QFilter fbaseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter ftableFilter = new QFilter("accounttable", "=", acctTableId);
		DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
			"id, masterid",
			new QFilter[] { fbaseFilter, ftableFilter });
		Set<Long> acctIds = new HashSet<>();
		for(Row row : acctSet) {
			acctIds.add(row.getLong("id"));
		}
		for(Entry<Long, Set<Long>> entry : acctToAllLeafMap.entrySet()) {
			Set<Long> leafSet = entry.getValue();
			// Trims each leaf set in place, so the sets stored in acctToAllLeafMap change
			// directly.
			leafSet.retainAll(acctIds);
		}
	}

	private void getMasterIdByAcctId(Set<Long> acctIds) {
		DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
				"id, masterid",
				new QFilter[] { new QFilter("id", "in", acctIds) });
		for (Row row : acctSet) {
			long id = row.getLong("id");
			long masterId = row.getLong("masterid");
			// Adds to the caller's set, so the caller later iterates master IDs together with
			// account IDs.
			acctIds.add(masterId);
			acctIdToMasterIdMap.put(id, masterId);
		}
	}

	/**
	 * Uses the date- and table-filtered base filter, restricted to leaf accounts.
	 */
	private void queryAcctAllLeaf(QFilter baseFilter) {
		DataSet leafAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
				"id, masterid, number, longnumber",
				new QFilter[] {baseFilter, new QFilter("isleaf", "=", '1') });
		for (Row row : leafAcctSet) {
			// 查找对应的区间、单一Id
			String longNumber = row.getString("longnumber");
			// longnumber holds the ancestor numbers joined by "_". For example "6601_660101" is
			// split into "6601" and "660101", and a configured "6601" then collects this leaf. A
			// leaf whose own number is configured collects itself.
			String[] split = longNumber.split("_");
			for (String number : split) {
				if (acctNumberToIdsMap.get(number) != null ) {
					long acctId = acctNumberToIdsMap.get(number);
					// 将最下级科目归入其上级科目
					Set<Long> leafSet = acctToAllLeafMap.computeIfAbsent(acctId,  x -> new HashSet<>());
					leafSet.add(row.getLong("id"));
					// Master IDs of every leaf that matched any configured account, shared across
					// all accounts.
					allLeafMasterIds.add(row.getLong("masterid"));
				}
			}
		}
	}

	/**
	 * 查询核算维度编码对应的ID
	 */
	private void queryAssistId() {
		// Collects, per flex field, the value IDs gathered from both single values and ranges.
		// Flex fields marked "all" end with an empty set.
		Map<String, Set<Object>> flexToValIdsMap = new HashMap<>(assistNumberAllVal.size());
		// 将单一及范围核算维度合并
		Set<String> asstactTypeNumbers = new HashSet<>();
		asstactTypeNumbers.addAll(assistNumberAllVal);
		if(!assistToValNumbersMap.keySet().isEmpty()) {
			asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
		}
		if(!assistToValRangeNumbersMap.keySet().isEmpty()) {
			asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
		}
		// 核算项编码:辅助资料分组ID
		Map<String, Long> numberToDetailGroupMap = new HashMap<>();
		Map<String, String> assistNnumberToEntityMap = new HashMap<>();
		// Fills the two local maps and also the assistToFlexMap field.
		this.getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
		List<QFilter> filters = new ArrayList<>();
		MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
		for (Entry<String, Set<String>> entry : assistToValNumbersMap.entrySet()) {
			String assistNumber = entry.getKey();
			String entityId = assistNnumberToEntityMap.get(assistNumber);
			Set<String> valNumbers = entry.getValue();
			filters.clear();
			QFilter fbasedata = null;
			// An orgId of 0 adds no org filter. Single values get the org filter here, while
			// ranges get it only in the bracketed branch further down.
			if (orgId != 0 && entityId != null) {
				fbasedata = dealBasedataFilter(entityId, orgId);
				if (fbasedata != null) {
					filters.add(fbasedata);
				}
			}
			// Assistant-data values are also restricted to the group that getFlexToAssistTypeMap
			// recorded for this item.
			if ("bos_assistantdata_detail".equals(entityId)) {
				long assistGroupId = numberToDetailGroupMap.get(assistNumber);
				filters.add(new QFilter("group", "=", assistGroupId));
			}
			Map<String, Object> numberToObjsMap = new HashMap<>();
			// A null entity covers untyped items, unknown value types, and item numbers missing
			// from bd_asstacttype. Their values stay as the raw number strings.
			if(entityId == null) {
				// 无类型核算项按编码取值
				for(String vnum : valNumbers) {
					numberToObjsMap.put(vnum, vnum);
				}
			} else {
				Map<String, Set<Long>> numberToIdsMap = detailHelper.getDetailAssists(entityId, valNumbers, filters);
				numberToObjsMap.putAll(numberToIdsMap);
			}

			for (Entry<String, Object> numberEntry : numberToObjsMap.entrySet()) {
				// The key is item number, "*", then value number, e.g. "001*A01". The value is
				// either an ID set from getDetailAssists or the number itself.
				assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
			}
			String flex = assistToFlexMap.get(assistNumber);
			if (!StringUtils.isBlank(flex)) {
				flexToValIdsMap.put(flex, new HashSet<>(numberToObjsMap.values()));
			}
		}

		// range key
		for (Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
			String assistNumber = entry.getKey();
			String entityId = assistNnumberToEntityMap.get(assistNumber);
			Set<String> rangeValNumber = entry.getValue();
			filters.clear();
			QFilter fbasedata = null;
			// Range rows use the org filter only for bracketed ranges; standard#group lookups go
			// through queryAssistValByGroup without it.
			if (orgId != 0 && entityId != null) {
				fbasedata = dealBasedataFilter(entityId, orgId);
			}
			if ("bos_assistantdata_detail".equals(entityId)) {
				long assistGroupId = numberToDetailGroupMap.get(assistNumber);
				filters.add(new QFilter("group", "=", assistGroupId));
			}
			Set<Object> allValIds = new HashSet<>();
			for (String assistRangeNumber : rangeValNumber) {
				String key = assistRangeNumber;
				Set<Object> assistValIds = new HashSet<>();
				// A "#" marks the standard#group form. Otherwise brackets are stripped, so
				// "[A01,A09]" becomes the bounds "A01" and "A09".
				boolean isNoCategory = assistRangeNumber.contains("#");
				if (!isNoCategory) {
					assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
				}
				String[] assisttContinueNumbers = assistRangeNumber.split(",");

				if(entityId == null) {
					// 无类型核算项直接取区间内的编码
					assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
					allValIds.addAll(assistValIds);
					assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
					continue;
				}
				// 分上下级的核算维度, 根据范围获取所有IDs
				DataSet assistSet = null;
				if (!isNoCategory) {
					if (fbasedata != null) {
						filters.add(fbasedata.copy());
					}
					// Returns null unless there are exactly two bounds, and then the range is
					// skipped without an entry.
					assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), filters,
							"masterid", entityId);
				} else {
					// 按分类标准#分类查询
					assistSet = queryAssistValByGroup(assistRangeNumber, entityId);
				}
				if (assistSet == null) {
					continue;
				}
				for (Row row : assistSet) {
					assistValIds.add(row.getLong("masterid"));
				}
				// Hierarchical entities also get the descendants of the matched values, but only
				// for bracketed ranges.
				if(!isNoCategory && detailHelper.hasParent(entityId)) {
					// 补充下级核算维度
					Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
					assistValIds.addAll(assistValIds1);
				}
				// The key keeps the original text, e.g. "001*[A01,A09]".
				assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
				allValIds.addAll(assistValIds);
			}

			// 根据核算项标识合并对应的核算维度
			String flex = assistToFlexMap.get(assistNumber);
			if (!StringUtils.isBlank(flex)) {
				Set<Object> valIds = flexToValIdsMap.get(flex) == null ? new HashSet<>() : flexToValIdsMap.get(flex);
				valIds.addAll(allValIds);
				flexToValIdsMap.put(flex, valIds);
			}
		}

		// 对于核算维度直接取all的科目, 需要全部取
		for(String assistNumber : assistNumberAllVal) {
			String flex = assistToFlexMap.get(assistNumber);
			if (!StringUtils.isBlank(flex)) {
				flexAllVal.add(flex);
			}
		}
		// 取全部的核算项标识对应空集合
		for(String flex : flexAllVal) {
			flexToValIdsMap.put(flex, new HashSet<>());
		}

	}

	/**
	 * 获取基础资料的组织过滤条件
	 */
	private QFilter dealBasedataFilter(String entityId, long orgId) {
		// Thin wrapper over the platform's org-scoped base-data filter.
		QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
		return qf;
	}


	/**
	 * 查询核算项编码对应的实体标识及辅助资料分组, 无类型的实体标识为null
	 */
	private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap, Map<String, Long> numberToDetailGroupMap,
			Set<String> asstactTypeNumbers) {
		// Reads the type of each assist item number. The flexid condition is applied as written.
		QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
		QFilter flexidFilter = new QFilter("flexid", "in", 2);
		DataSet asstactSet = queryDataSet(this.getClass().getName(), ASSIST_TYPE,
				"number,valuetype,assistanttype,valuesource,flexfield",
				new QFilter[] { fnumber, flexidFilter });
		for (Row row : asstactSet) {
			long assistGroupId = 0;
			String valType = row.getString(VALUETYPE);
			String entityId = null;
			// Code "1" points at the entity named in valuesource, code "2" at assistant data in
			// the group from assistanttype, and code "3" leaves the entity null. Any other code
			// also leaves it null.
			switch (valType) {
			// 1:单类型
			case "1":
				entityId = row.getString("valuesource");
				break;
			// 2:辅助资料
			case "2":
				entityId = "bos_assistantdata_detail";
				assistGroupId = row.getLong("assistanttype");
				break;
			// 3:无类型
			case "3":
				entityId = null;
				break;
			default:
				break;
			}
			String number = row.getString("number");
			String flex = row.getString(FLEXFIELD);
			assistToFlexMap.put(number, flex);
			// A group ID is recorded only when it is non-zero, which in practice means only for
			// assistant-data items.
			if(assistGroupId != 0) {
				numberToDetailGroupMap.put(number, assistGroupId);
			}
			numberToEntityMap.put(number, entityId);
		}
	}

	private void getBatchAcctAndAssist(String acctAssistListStr, String acctKeyId) {
		// 格式: 科目编码|核算项编码|核算维度|核算项编码|核算维度...
		acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
		String[] accountValues = acctAssistListStr.split("\\|");
		// 科目编码
		String accountNumberStr = "";
		if (accountValues.length == 1) {
			accountNumberStr = accountValues[0];
		} else {
			// After the account there must be item/value pairs. "1001|001" has length 2 and one
			// leftover part, so it is rejected.
			if ((accountValues.length - 1) % 2 != 0){
				errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目核算维度格式错误", "AccountNumIDParam_0", "fi-gl-mservice", new Object[0]));
				return;
			}
			accountNumberStr = accountValues[0];
		}
		// A string starting with a pipe, e.g. "|001|A", leaves the account part empty.
		if (StringUtils.isEmpty(accountNumberStr)) {
			errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目编码不能为空", "AccountNumIDParam_1", "fi-gl-mservice", new Object[0]));
			return;
		}
		// 保存科目编码
		boolean isContinueAcct = isContinueNumber(accountNumberStr);
		if (!isContinueAcct) {
			String[] accts = accountNumberStr.split(",");
			acctNumberSet.addAll(Arrays.asList(accts));
		} else {
			acctRangeNumberSet.add(accountNumberStr);
		}

		// Walks the pairs: index i holds the item number and i+1 its value. The pair check above
		// keeps i+1 inside the array.
		for (int i = 1; i < accountValues.length; i = i + 2) {
			String assistNumber = accountValues[i].trim();
			if (StringUtils.isBlank(assistNumber)) {
				continue;
			}
			Set<String> vals = new HashSet<>();
			String rangeVals = "";
			// 按核算项标识取核算维度
			String valStr = accountValues[i + 1].trim();
			if (!StringUtils.isBlank(valStr)) {
				// 核算维度区间[a,b]或分类标准#分类
				if (valStr.startsWith("[") && valStr.endsWith("]") || valStr.contains("#")) {
					rangeVals = valStr;
					Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null
							? new HashSet<>()
							: assistToValRangeNumbersMap.get(assistNumber);
					rangeValNumbers.add(rangeVals);
					assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
				} else {
					String[] valList = valStr.split(",");
					vals.addAll(Arrays.asList(valList));
					// Values gather per item number across all formulas, not per formula.
					Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
					if (valNumbers == null) {
						valNumbers = new HashSet<>();
						valNumbers.addAll(vals);
					} else {
						// If an item's existing set is empty, later single values for that item
						// are not added.
						if (valNumbers.size() == 0) {
							continue;
						}
						 valNumbers.addAll(vals);
					}
					assistToValNumbersMap.put(assistNumber, valNumbers);
				}
			} else {
				// 核算值取所有
				assistNumberAllVal.add(assistNumber);
			}
		}
	}

	/**
	 * 判断是否是连续编码
	 */
	private boolean isContinueNumber(String numberStr) {
		// A range needs both brackets anywhere in the string. Blank or null input is never a
		// range.
		if (!StringUtils.isBlank(numberStr)) {
			return numberStr.contains("[") && numberStr.contains("]");
		}
		return false;
	}

	/**
	 * 查询科目编码对应的id
	 * @param facctBaseData
	 */
	private void queryAcctId(QFilter facctBaseData) {
		QFilter fnumbers = new QFilter("number", "in", acctNumberSet);
		List<QFilter> filters = new ArrayList<>();
		filters.add(facctBaseData.copy());
		filters.add(fnumbers);
		// Returns id and number for each configured single account number that is valid on the
		// date and in this table.
		DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", "id, number, masterid,dc", filters);
		for (Row row : acctSet) {
			long acctId = row.getLong("id");
			// 科目编码
			String number = row.getString("number");
			// If several rows share a number, the last row read keeps the map entry.
			acctNumberToIdsMap.put(number, acctId);
		}
		// 根据范围查询所有的科目, 并双向录入id集合Map
		for (String acctRangeNumber : acctRangeNumberSet) {
			// 根据范围获取所有IDs
			List<QFilter> rangFilters = new ArrayList<>();
			rangFilters.add(facctBaseData.copy());
			String key = acctRangeNumber;
			// Strips the outer brackets, so "[1001,1122]" gives the bounds "1001" and "1122".
			acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
			String[] acctContinueNumbers = acctRangeNumber.split(",");
			DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters,
					"id,masterid,dc,level,number", "bd_accountview");
			// 只取与第一个科目同级的科目
			Set<Long> acctIds = new HashSet<>();
			// Rows come sorted by number, and the first row sets the level. For example, if 1001
			// is level 1, the level-2 row 100101 inside the same range is dropped.
			int level = 0;
			for (Row row : rangeAcctSet) {
				if (level == 0) {
					level = row.getInteger("level");
				}
				if (level != row.getInteger("level")) {
					continue;
				}
				long acctId = row.getLong("id");
				acctIds.add(acctId);
				// Range members are also added by number, so queryAcctAllLeaf attaches their
				// leaves too.
				acctNumberToIdsMap.put(row.getString("number"), acctId);
			}
			// The key is the original bracketed string, as stored by getBatchAcctAndAssist.
			acctRangeKeyToIdsMap.put(key, acctIds);
		}
	}

	/**
	 * 根据编码范围查询编码对应的数据集数据
	 * @param acctNumbers
	 */
	private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityName) {
		// Anything but exactly two bounds returns null, and callers treat that as no rows.
		if (acctNumbers == null || acctNumbers.size() != 2) {
			return null;
		}
		String acctNumber0 = acctNumbers.get(0);
		String acctNumber1 = acctNumbers.get(1);
		// The bounds compare as strings and are inclusive. ["1001","1002"] therefore also matches
		// "100101", because it sorts between them.
		QFilter filterMin = new QFilter("number", ">=", acctNumber0);
		QFilter filterMax = new QFilter("number", "<=", acctNumber1);
		List<QFilter> filterList = new ArrayList<>();
		// Builds a new list, so the caller's filter list is left unchanged.
		filterList.addAll(filters);
		filterList.add(filterMin);
		filterList.add(filterMax);
		DataSet acctSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName,
				sel,
				filterList.toArray(new QFilter[0]), "number");
		return acctSet;
	}

	/**
	 * 根据单个或者多个族类或最下级类别来查找对应的类别ID
	 * @param categoryNumber 分类编码
	 */
	private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
		// Queries the category entity, whose name is the value entity's name with "group" added.
		entityId = entityId + "group";
		String[] assisttContinueNumbers = null;
		String sel = "parent pid, id, isleaf";
		DataSet dataSet = null;
		// Accepts three forms: a bracketed range, a comma list, or one number.
		if(categoryNumber.startsWith("[")) {
			categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
			assisttContinueNumbers = categoryNumber.split(",");
			dataSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<>(),
					sel, entityId);
		} else if (categoryNumber.contains(",")) {
			String[] categroyList = categoryNumber.split(",");
			QFilter fid = new QFilter("number", "in", categroyList);
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId,
					sel,
					new QFilter[] { fid }, null);
		} else {
			QFilter fid = new QFilter("number", "=", categoryNumber);
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId,
					sel,
					new QFilter[] { fid }, null);
		}
		Set<Long> allIds = new HashSet<>();
		Set<Long> noLeafIds = new HashSet<>();
		getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
		// The result holds the matched categories plus every descendant, both leaf and non-leaf.
		getAllLeaf(noLeafIds, entityId, allIds);
		return allIds;
	}

	/**
	 * 根据一个族类或最下级类别来查找对应的核算值集合的Id
	 * @param categoryNumber 分类标准#分类编码
	 */
	private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
		String groupKey = entityId.substring(3);
		String[] categoryList = categoryNumber.split("#");
		// 只处理分类标准#分类的格式
		if(categoryList.length != 2) {
			return null;
		}
		String standardNumber = categoryList[0];
		long standardId = 0;

		// Caches standard IDs by entity*number. If no standard is found, 0 is cached, and the last
		// row read wins.
		if(this.standardMap.get(entityId + "*" + standardNumber) == null) {
			DataSet standardSet = queryDataSet(this.getClass().getName(),
					entityId + "groupstandard",
					"id",
					new QFilter[] { new QFilter("number", "=", standardNumber) });
			for(Row row : standardSet) {
				standardId = row.getLong("id");
			}
			standardMap.put(entityId + "*" + standardNumber, standardId);
		} else {
			standardId = standardMap.get(entityId + "*" + standardNumber);
		}
		String groupNumber = categoryList[1];
		DataSet assistSet = null;
		// Detail rows are cached per entity*group number. The standard is not part of that key.
		if(this.groupMap.get(entityId + "*" + groupNumber) == null ) {
			Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
			// 查找对应的masterid
			QFilter fgid = new QFilter("group", "in", allGroupIds);
			QFilter fstandard = new QFilter("standard", "=", standardId);
			// Aliasing to masterid lets queryAssistId read every source with the same column name.
			String sel = groupKey + " masterid";
			assistSet = queryDataSet(this.getClass().getName(),
					entityId + "groupdetail",
					sel,
					new QFilter[] { fgid, fstandard });
			this.groupMap.put(entityId + "*" + groupNumber, assistSet);
		} else {
			assistSet = this.groupMap.get(entityId + "*" + groupNumber);
		}
		return assistSet;
	}


	/**
	 * 查询
	 * @param algoKey
	 * @param entityId
	 * @param sel
	 * @param filters
	 * @return
	 */
	private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
		// Queries without any sort order.
		DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel,
				filters, null);
		return assistSet;
	}

	/**
	 * 根据非最下级的上级ID递归查找所有的最下级
	 * @param noLeafIds
	 * @param entityId
	 * @param leafIds
	 */
	private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
		// Goes down one hierarchy level per call and stops when a level has no non-leaf rows. The
		// recursion depth equals the depth of the tree.
		if (noLeafIds.isEmpty()) {
			return;
		}
		QFilter fid = new QFilter("parent", "in", noLeafIds);
		String sel = "id, isleaf";
		DataSet childSet = queryDataSet(this.getClass().getName(), entityId, sel,
				new QFilter[] { fid });
		// Reuses the caller's set to hold the next level's non-leaf IDs, so that set ends empty.
		noLeafIds.clear();
		getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
		getAllLeaf(noLeafIds, entityId, leafIds);
	}

	/**
	 * 区分最下级与非最下级ID
	 * @param childSet
	 * @param noLeafIds
	 * @param allIds
	 */
	private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
		if (childSet == null) {
			return;
		}
		for (Row row : childSet) {
			long id = row.getLong("id");
			Boolean isleaf = row.getBoolean("isleaf");
			// Every ID goes into allIds. Only non-leaf IDs are also queued for the next level.
			if (isleaf) {
				allIds.add(id);
			} else {
				allIds.add(id);
				noLeafIds.add(id);
			}
		}
	}

	/**
	 * Includes range members as well as single numbers, keyed by account number.
	 */
	public Map<String, Long> getAcctNumberToIdsMap() {
		return acctNumberToIdsMap;
	}

	/**
	 * Unboxes the stored Long.
	 */
	public long getBookTypeId() {
		return bookTypeId;
	}

	public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
		return acctRangeKeyToIdsMap;
	}

	/**
	 * Swaps the map that the getter returns. It does not rerun the leaf resolution that already
	 * used the old map.
	 */
	public void setAcctRangeKeyToIdsMap(Map<String, Set<Long>> acctRangeKeyToIdsMap) {
		this.acctRangeKeyToIdsMap = acctRangeKeyToIdsMap;
	}

	/**
	 * Returns null for an account that was neither configured nor inside a configured range.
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

	public Map<String, Object> getassistValNumberToObjMap() {
		return assistValNumberToObjMap;
	}

	public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
		return assistValRangeNumberToObjsMap;
	}

	public Map<String, String> getErrorInfoMap() {
		return errorInfoMap;
	}
	
	/**
	 * Covers configured accounts, their leaves and range members. It returns null for any other
	 * ID.
	 */
	public Long getMasterIdByAcctId(Long acctId) {
		return acctIdToMasterIdMap.get(acctId);
	}

}
