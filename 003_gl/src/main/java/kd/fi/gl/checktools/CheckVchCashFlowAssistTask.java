/*
 * Checks that the accounting dimensions on voucher cash-flow entries agree with their main
 * cash-flow items, and that cash-flow mappings point at existing accounts. execute runs
 * checkAssist and then, only if it passed, checkCashFlowItemAcc. Each check saves a result under
 * "cashflowAssistCheck" and returns false on the first problem. checkRequire, with its helper
 * setMap, makes a further test for items whose dimensions are required. It walks voucher entries
 * grouped by entry id and fails when an entry lacks one of the required dimension fields.
 */
package kd.fi.gl.checktools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description : 检查现金流量凭证分录指定的核算维度是否与主表项目指定的核算维度一致
 */
public class CheckVchCashFlowAssistTask implements FIDataCheckTask {
	@Override
	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		return checkAssist() && checkCashFlowItemAcc();
	}

	/**
	 * 检查核算维度
	 */
	private boolean checkAssist() {
		// 获取无核算维度的主表项目
		List<Object> noAssistCashflowItem = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(),"gl_cashflowitem",new QFilter[]{new QFilter("isassist","=","0")},null,-1);
		// An entry is flagged when its main cash-flow item has isassist '0' yet the entry carries
		// a nonzero assist group id. The IN list repeats the item ids found above.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct a.fentryid, a.forgid  from t_gl_voucherentry a inner join t_gl_cashflowitem b on a.fmaincfitemid = b.fid where b.fisassist = '0' and a.fmaincfassgrpid <> 0 ");
		sqlBuilder.appendIn("and a.fmaincfitemid ",noAssistCashflowItem.toArray());
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),DBRoute.of("fi"),sqlBuilder);

		// One such row is enough to fail, and the rows themselves are not logged.
		if (!dataSet.isEmpty()){
			FIDataCheckUtil.saveResult("cashflowAssistCheck", "gl", false, ResManager.loadKDString("出现数据问题：主表项目无核算维度，但凭证现金流量带核算维度。", "CheckVchCashFlowAssistTask_0", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.task.CheckVchCashFlowAssistTask");
			return false;
		}


		return true;
	}

	// 检查凭证中带核算必录数据是否对应上主表项目已核算维度
	private boolean checkRequire(){
		// Only items that have dimensions enabled and at least one required dimension are loaded,
		// one row per required dimension.
		QFilter assistFilter = new QFilter("isassist","=","1");
		QFilter isRequireFilter = new QFilter("assistentry.isrequire", "=", "1");
		DynamicObjectCollection cashflowItem = QueryServiceHelper.query("gl_cashflowitem",
				"id, assistentry.asstypeid.flexfield flexfield, assistentry.isrequire isrequire",
				new QFilter[] { assistFilter,isRequireFilter});
		Map<Long,Set<String>> cashflowItemAssistMap = new HashMap<>(cashflowItem.size());
		// Groups the rows into a map from item id to its set of required flexfield names.
		for (DynamicObject dyn : cashflowItem) {
			Long itemId = dyn.getLong("id");
			String flexfield = dyn.getString("flexfield");
			if (cashflowItemAssistMap.containsKey(itemId)){
				cashflowItemAssistMap.get(itemId).add(flexfield);
			}else{
				Set set = new HashSet();
				set.add(flexfield);
				cashflowItemAssistMap.put(itemId,set);
			}



		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The left join yields one row for each dimension in the entry's assist group, or a null
		// fflexfield when the group has none. Ordering by entry id keeps each entry's rows
		// together.
		sqlBuilder.append("select a.fentryid ,a.fmaincfitemid , a.fmaincfassgrpid , c.fflexfield from t_gl_voucherentry a " +
				"inner join t_gl_assist b on a.fmaincfassgrpid = b.fid  left join t_gl_assist_bd c on b.fid = c.fid where  ");
		sqlBuilder.appendIn("a.fmaincfitemid ", cashflowItemAssistMap.keySet().toArray());
		sqlBuilder.append(" order by a.fentryid",new Object[0]);
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),DBRoute.of("fi"),sqlBuilder);
		Map<Long, Set<String>> entryFlexMap = new HashMap<>();
		for (Row row : dataSet) {
			Long entryId = row.getLong("fentryid");
			Long maincfitemid = row.getLong("fmaincfitemid");
			String flexfield = row.getString("fflexfield");
			Set flexSet = cashflowItemAssistMap.get(maincfitemid);
			// entryFlexMap holds only the entry being read, mapped to its required fields not yet
			// seen.
			if (entryFlexMap.isEmpty()){
				setMap(entryId, flexSet, flexfield, entryFlexMap);
			}else{
				Set entrytSet = entryFlexMap.get(entryId);
				if (entrytSet != null){
					// A further row of the same entry removes its dimension from the remaining
					// set.
					if (StringUtils.isNotEmpty(flexfield)){
						entrytSet.remove(flexfield);
					}
					entryFlexMap.put(entryId,entrytSet);
				}else{
					// 检查必填核算并清空map
					Set vchset = entryFlexMap.values().iterator().next();
					if (vchset.size()>0){
						FIDataCheckUtil.saveResult("cashflowAssistCheck", "gl", false, ResManager.loadKDString("出现数据问题：主表项目核算维度必录，但凭证现金流量核算维度为空。", "CheckVchCashFlowAssistTask_1", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.task.CheckVchCashFlowAssistTask");
						return false;
					}else{
						entryFlexMap.clear();
						setMap(entryId, flexSet, flexfield, entryFlexMap);
					}
				}
			}
		}


		return true;
	}

	/**
	 * Starts tracking an entry from a copy of the item's required set, so removals never change
	 * the sets shared through cashflowItemAssistMap. The row's own field is removed straight away.
	 */
	private void setMap(Long entryId, Set flexSet, String flexfield, Map<Long, Set<String>> entryFlexMap) {
		Set entrytSet = new HashSet<>(flexSet);
		if (StringUtils.isNotEmpty(flexfield)){
			entrytSet.remove(flexfield);
		}
		entryFlexMap.put(entryId,entrytSet);
	}

	/**
	 * 检查现金流量映射关系指定了不存在的科目
	 * @return true-检查通过
	 */
	private boolean checkCashFlowItemAcc() {
		// The left join with b.fid null finds mapping entries whose account id matches no row in
		// t_bd_account. This query uses the gl route, while checkAssist uses fi.
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),DBRoute.of("gl"),"select a.fid from t_gl_presetcfentry a left join t_bd_account b on a.faccountid = b.fid where b.fid is null");


		if (!dataSet.isEmpty()){
			FIDataCheckUtil.saveResult("cashflowAssistCheck", "gl", false, ResManager.loadKDString("出现数据问题：现金流量映射关系中科目不存在。", "CheckVchCashFlowAssistTask_2", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.task.CheckVchCashFlowAssistTask");
			return false;
		}
		return true;
	}
}
