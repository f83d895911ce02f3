/*
 * Answers general ledger cash flow queries: a JSON parameter is turned into a CashflowQueryParam
 * and kept in the queryParam field, and the selectors decide whether the current-period path or
 * the year-amount path runs. Both paths reach getCashFlow, which builds the selected fields and
 * maps cash flow items to master IDs. It then turns assist and common-assist conditions into
 * filters, queries the executor for one period, and groups and sums the rows into maps. The
 * long-argument entry points read assist values from queryParam, so getCashFlowAmount(String) or
 * one of the two Data methods must have set a parameter before they run.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acctcf.AcctCFQueryExecutor;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLServiceUtils;

/**
 * 总账现金流量查询接口 Dataset格式
 */
public class CashflowServiceImpl implements CashflowService {
	
	private static final Log LOG = LogFactory.getLog(CashflowServiceImpl.class);
	
	private static final String CFITEM = "cfitem";
	private static final String CURRENCY = "currency";
	public static final String AMOUNT = "amount";
	public static final String YEARAMOUNT = "yearamount";
	/**
	 * The string entry point and the Data entry points overwrite this field, and every later step
	 * reads its selectors, group-bys and filters from it.
	 */
	private CashflowQueryParam queryParam;

	@Override
	public String getCashFlowAmount(String param) {
		try {
			LOG.info("总账现金流量接口参数："+param);
			queryParam = JSONUtils.cast(param, CashflowQueryParam.class);
			List<Map<String, Object>> data = null;
			// Amount wins when both are selected; when neither is, no query runs and data stays
			// null. Both branches end in getCashFlow, so the summed fields come from the
			// selectors, not from the branch taken.
			if(queryParam.getSelector().contains(AMOUNT)) {
				data = getCashFlowAmountData(queryParam);
			}else if(queryParam.getSelector().contains(YEARAMOUNT)) {
				data = getCashFlowYearAmountData(queryParam);
			}
			LOG.info("总账现金流量接口结果："+data);
			return JSONUtils.toString(data);
		} catch (IOException e) {
			throw new BOSException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getCashFlowAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds) {
		return getCashFlow(orgId, bookTypeId, periodId, cfitemIds, queryParam.getAssgrp());
	}

	@Override
	public List<Map<String, Object>> getCashFlowYearAmount(long orgId, long bookTypeId, long periodId,
			long[] cfitemIds) {
		return getCashFlow(orgId, bookTypeId, periodId, cfitemIds, queryParam.getAssgrp());
	}
	
	@Override
	public String getCashFlowAmountFromBCM(String param) {
		// BCM queries bypass queryParam and go straight to the account cash flow executor.
		return AcctCFQueryExecutor.getInstance().getCashflow(param);
	}
	
	public List<Map<String, Object>> getCashFlowAmountData (CashflowQueryParam param){
		queryParam=param;
		LOG.info("执行本期现金流量接口");
		return getCashFlowAmount(param.getOrgId(), param.getBookTypeId(), param.getPeriodId(), param.getCfitemIds());
	}
	
	public List<Map<String, Object>> getCashFlowYearAmountData (CashflowQueryParam param){
		queryParam=param;
		LOG.info("执行本年现金流量接口");
		return getCashFlowYearAmount(param.getOrgId(), param.getBookTypeId(), param.getPeriodId(), param.getCfitemIds());
	}

	private List<Map<String, Object>> getCashFlow(long orgId, long bookTypeId, long periodId, long[] cfitemIds,
			Map<String, Object> assgrpMap) {
		
		LOG.info("总账现金流量接口参数："+"orgid:"+
				orgId+"bookTypeId:"+bookTypeId+"periodId:"+periodId
				+"cfitemIds:"+cfitemIds+"assgrpMap:"+assgrpMap);

		Set<String> selectors = new HashSet<>(16);
		Set<String> groupByFieldSet = new HashSet<>(8);
		Set<String> amountFieldSet = new HashSet<>(4);
		initQueryFields(selectors, amountFieldSet);
		groupByFieldSet.addAll(queryParam.getGroupBy());
		Set<Long> cfitemIdSet = getCfitemIds(cfitemIds);
		Map<Long, Long> cfitemMasterIdToIdMap = GLServiceUtils.masterToIDMap(cfitemIdSet,
				"gl_cashflowitem");
		// An empty map means none of the requested items resolved, so the query is refused with a
		// prompt to fill in cash flow items.
		if(cfitemMasterIdToIdMap.isEmpty()){
			throw new GLException(GLErrorCode.common,new Object[]{ResManager.loadKDString("请填写现金流量项目。", "CashflowServiceImpl_0","fi-gl-mservice",new Object[]{})});
		}
		List<QFilter> filters = new ArrayList<>(8);
		// 查询条件中的核算项目
        Set<String> flexEmptyValFields = new HashSet<>(8);
        Map<String, Set<Object>> flexToValsMap = new HashMap<>(8);
        GLServiceUtils.getFlexAndVals(assgrpMap, flexEmptyValFields, flexToValsMap);
		//select不应该包含辅助核算项目
		Set<String> allFlexSet = new HashSet<>(8);
		allFlexSet.addAll(flexEmptyValFields);
		allFlexSet.addAll(flexToValsMap.keySet());
		// Assist fields are removed from the plain selectors because they are selected below
		// through their assgrp joins.
		selectors.removeAll(allFlexSet);
		// 通用组合辅助项
		for(Map.Entry<String, List<Long>> entry : queryParam.getComassit().entrySet()) {
			filters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
		}
        //加入过滤辅助资料类型
        filters.addAll(getAssistMetaQfilter(flexEmptyValFields,flexToValsMap));
		filters.add(new QFilter(CFITEM, "in", cfitemIdSet));
		// Set.toString gives "[a, b]", and stripping the brackets leaves "a, b" for the select
		// string.
		String selectStr = selectors.toString().substring(1, selectors.toString().length() - 1);
		// 加入过滤的辅助核算项目
		String flexMetaFieldSet = getFlexMetaField(allFlexSet);
		selectStr += flexMetaFieldSet;
		//现金流量dynamicObject
		MainEntityType cashflowEntity = GLServiceUtils.getCashflowMainEntityType(allFlexSet);
		// The begin and end periods are the same, so only one period is read.
		DataSet cashflowData = CashFlowQueryExecutor.getInstance().getCashFlowEntity(this.getClass().getName(),
				selectStr, new long[] { orgId }, bookTypeId, periodId, periodId,
				filters.toArray(new QFilter[0]), cashflowEntity);
		List<Map<String, Object>> resultList =
				getCashflowResultList(cashflowData, groupByFieldSet, amountFieldSet,cfitemMasterIdToIdMap);
		LOG.info("总账现金流量接口结果："+"list:"+resultList.toString());
		return resultList;
	}

	private Set<Long> getCfitemIds(long[] cfitemIds) {
		Set<Long> cfitemSet = new HashSet<>(8);
		// A null or empty array falls back to the keys of cfitemAssgrp.
		if (cfitemIds != null && cfitemIds.length > 0) {
			cfitemSet.addAll(CollectionUtils.arrayToList(cfitemIds));
		}else{
			cfitemSet=queryParam.getCfitemAssgrp().keySet();
		}
		return cfitemSet;
	}

    //过滤辅助资料类型
    private List<QFilter> getAssistMetaQfilter(Set<String> flexEmptyValFields, Map<String, Set<Object>> flexToValsMap){
        String assgrpPrefix = "assgrp_" ;
        List<QFilter> customFilters = new ArrayList<>(8);
        for (String flex : flexEmptyValFields) {
            // A flex with no values is joined only on its assist type. When queryAll is set, a
            // left join keeps rows with no assist value; otherwise an inner join drops them.
            customFilters.add(QFilter.join(assgrpPrefix + flex,
                    assgrpPrefix + flex + ".hg",
                    new QFilter(assgrpPrefix + flex + ".asstype", "=", flex),
                    queryParam.isQueryAll() ? ORMHint.JoinHint.LEFT : ORMHint.JoinHint.INNER, false));
        }
        for (Map.Entry<String, Set<Object>> entry : flexToValsMap.entrySet()) {
            String flex = entry.getKey();
            Set<Object> valSet = entry.getValue();
            // A flex with values gets two filters: a matching assist type, and an assist value in
            // the given set.
            QFilter fflex = new QFilter(assgrpPrefix + flex + ".asstype", "=", flex);
            QFilter fvalue = new QFilter(assgrpPrefix + flex + ".assval", "in", valSet);
            customFilters.add(fflex);
            customFilters.add(fvalue);
        }
        return customFilters;
    }
	
	private String getFlexMetaField(Set<String> flexSet) {
	    StringBuilder flexBuilder = new StringBuilder();
	    for (String flex : flexSet) {
	        // For flex f each pass appends ", assgrp_f.assval f". This aliases the value column by
	        // the flex name, and the leading comma joins it to the selectors.
	        flexBuilder.append(","); 
	        flexBuilder.append(" assgrp_");
	        flexBuilder.append(flex);
	        flexBuilder.append(".assval ");
	        flexBuilder.append(flex);
	    }
	    return flexBuilder.toString();
	}

	private void initQueryFields(Set<String> selectors, Set<String> amountVals) {
		selectors.addAll(queryParam.getSelector());
		selectors.addAll(queryParam.getGroupBy());
		selectors.add(CFITEM);
		selectors.add(CURRENCY);
		// Only the requested amount columns are summed; if neither is selected, both are.
		if (selectors.contains(AMOUNT)) {
			amountVals.add(AMOUNT);
		}
		if (selectors.contains(YEARAMOUNT)) {
			amountVals.add(YEARAMOUNT);
		}
		if (amountVals.isEmpty()) {
			amountVals.add(AMOUNT);
			amountVals.add(YEARAMOUNT);
		}
	}

	private List<Map<String, Object>> getCashflowResultList(DataSet cashflowData, Set<String> groupBySet,
			Set<String> amountSet,Map<Long,Long> cfitemMasteridToIdMap) {
		List<Map<String, Object>> resultList = new ArrayList<>(1024);
		if (cashflowData != null) {
			List<String> aliasList = new ArrayList<>(groupBySet.size());
			for (String groupField : groupBySet) {
				String[] groupBys = groupField.split(" ");
				// A group-by written as "field alias" groups on the alias; a single word is used
				// as it stands.
				String aliasField = (groupBys.length == 2 ? groupBys[1] : groupBys[0]);
				aliasList.add(aliasField);
			}
			GroupbyDataSet gds = cashflowData.groupBy(aliasList.toArray(new String[] {}));
			for (String amountVal : amountSet) {
				gds = gds.sum(amountVal);
			}
			// After grouping, each row holds one combination of group keys together with its
			// amount sums.
			cashflowData = gds.finish();
			List<String> dsFields = GLServiceUtils.getFieldsByDs(cashflowData);
			for (Row row : cashflowData) {
				Map<String, Object> map = new HashMap<>(dsFields.size());

				for (String field : groupBySet) {
					Object val = row.get(field);
					//如果以现金流量项目分组  将master_id替换成基础资料ID
					if(CFITEM.equals(field)) {
						long masterId=row.getLong(field);
						// Grouped cfitem values are master IDs, and they are swapped for the
						// item's own ID; the value becomes null if the master ID is not in the
						// map.
						val = cfitemMasteridToIdMap.get(masterId);
					}
					map.put(field, val);
				}
				for (String field : amountSet) {
					// Amounts are read as BigDecimal so the sums keep exact decimals.
					map.put(field, row.getBigDecimal(field));
				}
				resultList.add(map);
			}
		}
		return resultList;
	}

}
