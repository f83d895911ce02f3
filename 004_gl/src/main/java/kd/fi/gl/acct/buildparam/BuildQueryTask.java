/*
 * Files the current formula into cached query tasks for every detail account parameter built
 * earlier, then attaches leaf account ids to a task. For each detail it picks the AcctMapContext
 * grouped by the selected flex set, the task map for the fetch type and currency, and the task
 * keyed by book type, period range and account table, creating what is missing. Inside a task a
 * table maps the account key and one common-dimension combination to the set of formulas needing
 * that cell. The task is then given org, currency, account number, fetch type and dimension info
 * and stored back.
 */
package kd.fi.gl.acct.buildparam;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContextKey;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.DetailAcctParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildQueryTask extends AbstractBuildParamMapAction {
	
	public BuildQueryTask(BuildParamMapContext ctx){
		super(ctx);
	}
	
	private static final Log log = LogFactory.getLog(BuildQueryTask.class);
	
	@Override
	protected void action() {
		//尝试获取同类维度组合
		AssistAcctGroupMapContext assistAcctGroupMapContext = ctx.getBuildAcctMapContext().getAssistAcctGroupMapContext();
		Map<Set<String>, AcctMapContext> groupMap = assistAcctGroupMapContext.getGroupMap();
		
		//若维度设置相同，则将公式建立到缓存中，否则初始化缓存
		AcctMapContext acctMapContext = null;
		List<AcctParam> acctParams = ctx.getAcctParams();
		Set<String> allFlexs = ctx.getAllFlexs();
		FormulaParam formulaParam = ctx.getFormulaParam();
		List<Set<String>> valFlexsSet = ctx.getValFlexsSet();
		long orgId = ctx.getOrgId();
		long currencyId = ctx.getCurrencyId();
		String fetchType = ctx.getFetchType();
		long bookTypeId = ctx.getBookTypeId();
		Long startPeriodId = ctx.getStartPeriodId();
		Long endPeriodId = ctx.getEndPeriodId();
		long acctTableId = ctx.getAcctTableId();
		ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();
		ctx.getAcctReClass();
		// Outlives the loops: afterwards it holds the task touched by the last detail, and only
		// that task receives the leaf ids.
		QueryTask queryTask=null;
		
		for(AcctParam acctParam :acctParams){
			List<DetailAcctParam> detailAcctPatams = acctParam.getDetailAcctPatams();
			for(DetailAcctParam detailAcctPatam : detailAcctPatams){
				Map<String, Object> singleAssistMap = detailAcctPatam.getAssistGroup();
				String acctNumber = detailAcctPatam.getAcctNumber();
				// allFlexs is the same Set for every detail, so all details land in one group; as
				// a HashMap key it must not change afterwards or this lookup misses.
				if(groupMap.containsKey(allFlexs)){
					acctMapContext = groupMap.get(allFlexs);
				}else{
					acctMapContext = new AcctMapContext();
					groupMap.put(allFlexs, acctMapContext);
				}
				
				Map<AcctMapContextKey, QueryTask> acctMap = acctMapContext.getAcctKeyObjectObjectMap(fetchType, currencyId);
				Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulaTable = null;
				AcctMapContextKey acctMapContextKey = new AcctMapContextKey(
						bookTypeId, startPeriodId, endPeriodId, acctTableId);
				// Row key for the formula table: org, currency, account number and this detail's
				// assist-value map, which is null for accounts without assists.
				AcctKeyObject acctObject = new AcctKeyObject(
						orgId, currencyId, acctNumber,
						singleAssistMap);

				/**
				 * 构建普通维度组合
				 */
				Set<Map<String,Object>> comAssistKeySet = buildComAssistKey(ctx.getComAssistIdMap());

				if(DebugTrace.enable()){
					log.info("formulaKey = " + formulaParam.getKey()
							+ ", acctObject : " + acctObject, ", comAssistKeySet : " + comAssistKeySet);
				}

				// An existing task keeps its table and the formula joins the cell's set, so
				// registering the same formula twice leaves one entry.
				if(acctMap.containsKey(acctMapContextKey)){
					queryTask = acctMap.get(acctMapContextKey);
					formulaTable = queryTask.getMap();

					// With no common dimensions the empty map is the single column key; otherwise
					// the formula goes into one cell per combination, e.g. two combinations give
					// two cells for this account key.
					if(CollectionUtils.isEmpty(comAssistKeySet)){
						if(formulaTable.contains(acctObject, Collections.emptyMap())){
							formulaTable.get(acctObject, Collections.emptyMap()).add(formulaParam);
						}else{
							Set<FormulaParam> formulaSet = new HashSet<>(8);
							formulaSet.add(formulaParam);
							formulaTable.put(acctObject, Collections.emptyMap(), formulaSet);
						}
					}else{
						for(Map<String,Object> comAssistKey : comAssistKeySet){
							if(formulaTable.contains(acctObject, comAssistKey)){
								formulaTable.get(acctObject, comAssistKey).add(formulaParam);
							}else{
								Set<FormulaParam> formulaSet = new HashSet<>(8);
								formulaSet.add(formulaParam);
								formulaTable.put(acctObject, comAssistKey, formulaSet);
							}
						}
					}
				}else{
					// A new task gets a fresh table with this formula alone in each cell.
					formulaTable = HashBasedTable.<AcctKeyObject, Map<String, Object>, Set<FormulaParam>>create();

					if(CollectionUtils.isEmpty(comAssistKeySet)){
						Set<FormulaParam> formulaParams = new HashSet<FormulaParam>(10);
						formulaParams.add(formulaParam);
						formulaTable.put(acctObject, Collections.emptyMap(), formulaParams);
					}else{
						for(Map<String,Object> comAssistKey : comAssistKeySet){
							Set<FormulaParam> formulaParams = new HashSet<FormulaParam>(10);
							formulaParams.add(formulaParam);
							formulaTable.put(acctObject, comAssistKey, formulaParams);
						}
					}

					queryTask = new QueryTask(
							bookTypeId, startPeriodId, endPeriodId, acctTableId,
							formulaTable, numberIDParam, allFlexs);
				}
				// Runs for new and existing tasks alike, so a task accumulates the orgs,
				// currencies, account numbers and fetch types of every detail routed to it;
				// valFlexsSet is copied into a new set first.
				queryTask = addQueryTaskPropertyVal(queryTask, orgId, currencyId, acctNumber,
						fetchType, valFlexsSet, ctx.getComAssistIdMap());
				// Put back even when it came from the map; this is what stores a newly created
				// task.
				acctMap.put(acctMapContextKey, queryTask);
				// Counts one per detail param processed.
				assistAcctGroupMapContext.autoIncrease();
			}
		}
		
		// Leaf ids are gathered for every key of acctToRCAcctIdsMap, including accounts
		// BuildAcctParams skipped for having empty leaf sets.
		Set<Long> acctIds = ctx.getAcctToRCAcctIdsMap().keySet();
		Map<Long, Set<Long>> acctToLeafAcctMap = numberIDParam.getAcctToAllLeafMap();
		Set<Long> allLeafIds = new HashSet<Long>();
		for(Long acctId : acctIds){
			allLeafIds.addAll(acctToLeafAcctMap.get(acctId));
		}
		
		/**
		 * 当所有的科目都不存在时 queryTask会有空指针 
		 */
		if(queryTask==null) {
			return;
		}
		queryTask.addLeafAcctIds(allLeafIds);
		
	}

	/**
	 * 构建普通辅助项维度组合
	 * @param comAssistIdMap 组合维度map 形如：客户->(客户1,客户2,客户3)
	 * @return 组合辅助项后的维度集合
	 */
	private Set<Map<String,Object>> buildComAssistKey(Map<String, Set<Long>> comAssistIdMap) {

		// Dimensions with null or empty id sets are dropped before combining, and ids are widened
		// to Object to fit the map type AssistCombination takes.
		Map<String, Set<Object>> combineComAssistMap = new HashMap<>(8);
		for(Map.Entry<String, Set<Long>> comAssistIdEntry : comAssistIdMap.entrySet()){

			Set<Long> valueIdSet = comAssistIdEntry.getValue();
			if(CollectionUtils.isNotEmpty(valueIdSet)){
				Set<Object> toObjectTypeSet = new HashSet<>(valueIdSet.size());
				toObjectTypeSet.addAll(valueIdSet);
				combineComAssistMap.put(comAssistIdEntry.getKey(), toObjectTypeSet);
			}
		}

		final Set<Map<String,Object>> comAssistCombinationSet = new HashSet<>(8);
		// Each map handed to the callback becomes one column key; if none arrive, the result is
		// empty and the caller falls back to the empty-map column.
		AssistCombination.parts(combineComAssistMap, new IBiz() {
			@Override
			public void deal(Map<String, Object> params) {
				comAssistCombinationSet.add(params);
			}
		});

		return comAssistCombinationSet;
	}

	/**
	 * Adds this detail's values onto the task in place and returns that same task.
	 */
	private QueryTask addQueryTaskPropertyVal(QueryTask queryTask,long orgId,long currencyId,String acctNumber,String fetchType,List<Set<String>> valFlexsSet,
			Map<String, Set<Long>> comAssistIdMap) {
		
		queryTask.addOrgIds(orgId);
		queryTask.addCurrencyIds(currencyId);
		queryTask.addAcctIds(acctNumber);
		queryTask.addFetchTypes(fetchType);
		queryTask.addValFlexsSet(new HashSet<>(valFlexsSet));
		queryTask.addComAssistIdMap(comAssistIdMap);
		
		return queryTask;
	}

}
