/*
 * Shared state handed from step to step while building the parameters for one formula: init stores
 * the caller's inputs, and the AbstractBuildParamMapAction subclasses read them and fill the
 * collections exposed by the getters. Getters return the live objects, so steps change them in
 * place rather than through setters. The steps depend on order: CombinationLeafAcctToStyle fills
 * the style map, dcSet and valFlexsSet, CombinationAssistMap fills singleAssistMapCol,
 * BuildAcctParams turns that into acctParams, and BuildQueryTask reads acctParams, allFlexs and
 * formulaParam.
 */
package kd.fi.gl.acct.buildparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMapContext {
	
	/**
	 * Supplies the AssistAcctGroupMapContext whose group map and counter BuildQueryTask updates.
	 */
	private BuildAcctMapContext buildAcctMapContext;
	
	/**
	 * Filled by CombinationLeafAcctToStyle with leaf account number to the assist style of its
	 * account; when two accounts share a leaf number, the later one wins.
	 */
	private Map<String,Integer> leafAcctToStyleMap = new HashMap<>(16);
	
	/**
	 * One set per account that has leaf accounts, in the iteration order of assistToAcctMap,
	 * holding only the dimension names whose value sets are non-empty.
	 */
	private List<Set<String>> valFlexsSet = new ArrayList<>(16);
	
	/**
	 * 存放所有勾选的辅助项（跟随取数方案），需要组合模型使用
	 */
	private Set<String> allFlexs = new HashSet<>(16);
	/**
	 * 对辅助项的遍历，暂时存储的key为维度名称，值为维度值
	 */
	private Map<String, Set<Object>> assistToAcctMapEntry= new HashMap<>(16);
	/**
	 * 所有维度值组合后的集合，key为维度名称，值为同一个维度名称的维度值
	 */
	private Set<Map<String,Object>> singleAssistMapCol = new HashSet<>(16);
	
	/**
	 * One AcctParam per account with leaf accounts, added by BuildAcctParams and read by
	 * BuildQueryTask.
	 */
	private List<AcctParam> acctParams = new ArrayList<>(10);
	
	/**
	 * Account id to dimension name to chosen values; iterated by CombinationLeafAcctToStyle and
	 * BuildAcctParams, and it must be non-null when init is called because dcSet is sized from it.
	 */
	private Map<Long, Map<String, Set<Object>>> assistToAcctMap;
	/**
	 * Account id to assist style; every account with leaf ids needs an entry, since
	 * CombinationLeafAcctToStyle unboxes it.
	 */
	private Map<Long, Integer> acctToAssistStyleMap;
	/**
	 * Account id to its leaf account ids; an account missing here or with an empty set is skipped
	 * by the per-account steps, while BuildQueryTask uses the whole key set to gather leaves.
	 */
	private Map<Long, Set<Long>> acctToRCAcctIdsMap;
	
	/**
	 * Supplies the id-to-number, account-to-all-leaves and dc lookups that the steps use.
	 */
	private ReClassNumberIDParam numberIDParam;
	
	private String fetchType;
	private long currencyId;
	private long orgId;
	private String formulaKey;
	private long bookTypeId;
	private long acctTableId;
	private Long startPeriodId;
	private Long endPeriodId;
	private int acctReClass;
	private String contraAccount;
	
	/**
	 * Defaults to "1" until setFormulaDc replaces it.
	 */
	private String formulaDc = "1";
	/**
	 * Stays null until init creates it, so CombinationLeafAcctToStyle, which adds each account's
	 * dc value here, must run after init.
	 */
	private Set<String> dcSet;
	/**
	 * Not set by init; BuildQueryTask files this formula under every key it builds, so it is set
	 * before that step runs.
	 */
	private FormulaParam formulaParam;
	
	/**
	 * Dimension name to value ids for common dimensions; BuildQueryTask combines it into column
	 * keys and also hands it to each QueryTask.
	 */
	private Map<String, Set<Long>> comAssistIdMap;
	
	/**
	 * Stores the references as given, without copying, and starts an empty dcSet sized to the
	 * number of accounts; collections already filled by earlier steps are left as they are.
	 */
	public void init(BuildAcctMapContext buildAcctMapContext, Map<Long, Map<String, Set<Object>>> assistToAcctMap,
			Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
			ReClassNumberIDParam numberIDParam, String fetchType, long currencyId,
			long orgId, String formulaKey, long bookTypeId, long acctTableId,
			Long startPeriodId, Long endPeriodId, int acctReClass,
			String contraAccount, Map<String, Set<Long>> comAssistIdMap) {
		this.buildAcctMapContext = buildAcctMapContext;
		this.assistToAcctMap = assistToAcctMap;
		this.acctToAssistStyleMap = acctToAssistStyleMap;
		this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
		this.numberIDParam = numberIDParam;
		this.fetchType = fetchType;
		this.currencyId = currencyId;
		this.orgId = orgId;
		this.formulaKey = formulaKey;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		this.startPeriodId = startPeriodId;
		this.endPeriodId = endPeriodId;
		this.acctReClass = acctReClass;
		this.contraAccount = contraAccount;
		this.dcSet = new HashSet<>(assistToAcctMap.size());
		this.comAssistIdMap = comAssistIdMap;
	}
	
	public BuildAcctMapContext getBuildAcctMapContext() {
		return buildAcctMapContext;
	}

	public void setBuildAcctMapContext(BuildAcctMapContext buildAcctMapContext) {
		this.buildAcctMapContext = buildAcctMapContext;
	}

	public Map<String, Integer> getLeafAcctToStyleMap() {
		return leafAcctToStyleMap;
	}

	public void setLeafAcctToStyleMap(Map<String, Integer> leafAcctToStyleMap) {
		this.leafAcctToStyleMap = leafAcctToStyleMap;
	}

	public List<Set<String>> getValFlexsSet() {
		return valFlexsSet;
	}

	public void setValFlexsSet(List<Set<String>> valFlexsSet) {
		this.valFlexsSet = valFlexsSet;
	}

	public Set<String> getAllFlexs() {
		return allFlexs;
	}

	public void setAllFlexs(Set<String> allFlexs) {
		this.allFlexs = allFlexs;
	}

	public Map<String, Set<Object>> getAssistToAcctMapEntry() {
		return assistToAcctMapEntry;
	}

	public void setAssistToAcctMapEntry(Map<String, Set<Object>> assistToAcctMapEntry) {
		this.assistToAcctMapEntry = assistToAcctMapEntry;
	}

	public Set<Map<String, Object>> getSingleAssistMapCol() {
		return singleAssistMapCol;
	}

	public void setSingleAssistMapCol(Set<Map<String, Object>> singleAssistMapCol) {
		this.singleAssistMapCol = singleAssistMapCol;
	}

	public List<AcctParam> getAcctParams() {
		return acctParams;
	}

	public void setAcctParams(List<AcctParam> acctParams) {
		this.acctParams = acctParams;
	}

	public Map<Long, Map<String, Set<Object>>> getAssistToAcctMap() {
		return assistToAcctMap;
	}

	public void setAssistToAcctMap(Map<Long, Map<String, Set<Object>>> assistToAcctMap) {
		this.assistToAcctMap = assistToAcctMap;
	}

	public Map<Long, Integer> getAcctToAssistStyleMap() {
		return acctToAssistStyleMap;
	}

	public void setAcctToAssistStyleMap(Map<Long, Integer> acctToAssistStyleMap) {
		this.acctToAssistStyleMap = acctToAssistStyleMap;
	}

	public Map<Long, Set<Long>> getAcctToRCAcctIdsMap() {
		return acctToRCAcctIdsMap;
	}

	public void setAcctToRCAcctIdsMap(Map<Long, Set<Long>> acctToRCAcctIdsMap) {
		this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
	}

	public ReClassNumberIDParam getNumberIDParam() {
		return numberIDParam;
	}

	public void setNumberIDParam(ReClassNumberIDParam numberIDParam) {
		this.numberIDParam = numberIDParam;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
	
	public String getFormulaKey() {
		return formulaKey;
	}

	public void setFormulaKey(String formulaKey) {
		this.formulaKey = formulaKey;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getAcctTableId() {
		return acctTableId;
	}

	public void setAcctTableId(long acctTableId) {
		this.acctTableId = acctTableId;
	}

	public Long getStartPeriodId() {
		return startPeriodId;
	}

	public void setStartPeriodId(Long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}

	public Long getEndPeriodId() {
		return endPeriodId;
	}

	public void setEndPeriodId(Long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public int getAcctReClass() {
		return acctReClass;
	}
	
	public String getContraAccount() {
		return contraAccount;
	}

	public void setContraAccount(String contraAccount) {
		this.contraAccount = contraAccount;
	}

	public void setAcctReClass(int acctReClass) {
		this.acctReClass = acctReClass;
	}

	public String getFormulaDc() {
		return formulaDc;
	}

	public void setFormulaDc(String formulaDc) {
		this.formulaDc = formulaDc;
	}

	public Set<String> getDcSet() {
		return dcSet;
	}

	public void setDcSet(Set<String> dcSet) {
		this.dcSet = dcSet;
	}

	public FormulaParam getFormulaParam() {
		return formulaParam;
	}

	public void setFormulaParam(FormulaParam formulaParam) {
		this.formulaParam = formulaParam;
	}

	public Map<String, Set<Long>> getComAssistIdMap() {
		return comAssistIdMap;
	}

	public void setComAssistIdMap(Map<String, Set<Long>> comAssistIdMap) {
		this.comAssistIdMap = comAssistIdMap;
	}
	
}
