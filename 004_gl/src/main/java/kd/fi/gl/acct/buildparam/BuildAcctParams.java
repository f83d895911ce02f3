/*
 * Turns each account in the context's assist map into an AcctParam holding one DetailAcctParam per
 * leaf account number and assist-value combination, and appends it to the context's acctParams
 * list. It reads the combinations that CombinationAssistMap left in singleAssistMapCol, so that
 * step runs first, and BuildQueryTask later consumes acctParams.
 */
package kd.fi.gl.acct.buildparam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.DetailAcctParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildAcctParams extends AbstractBuildParamMapAction {
	
	public BuildAcctParams(BuildParamMapContext ctx){
		super(ctx);
	}

	@Override
	protected void action() {
		Map<Long,Map<String,Set<Object>>> assistToAcctMap = ctx.getAssistToAcctMap();
		ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();
		Set<Map<String,Object>> singleAssistMapCol = ctx.getSingleAssistMapCol();
		for(Map.Entry<Long, Map<String, Set<Object>>> acttEntry : assistToAcctMap.entrySet()){
			//构造科目的详细参数
			List<DetailAcctParam> detailAcctPatams = new ArrayList<>();
			long acctId = acttEntry.getKey();
			Set<Long> leafAcctIds = ctx.getAcctToRCAcctIdsMap().get(acctId);
			// Accounts with no leaf ids in acctToRCAcctIdsMap get no AcctParam at all.
			if(leafAcctIds == null || leafAcctIds.isEmpty()){
				continue;
			}
			// Numbers go into a Set, so leaf ids that share a number yield one entry.
			Set<String> numberSet = acctIdsToNumbers(leafAcctIds, numberIDParam);
			Map<String, Set<Object>> assistMap = acttEntry.getValue();
			
			//存在辅助项
			if(null != assistMap && assistMap.size() != 0 && null != singleAssistMapCol && singleAssistMapCol.size() != 0){
				for(String number :numberSet) {
					for(Map<String,Object> params : singleAssistMapCol){
						DetailAcctParam detailAcctPatam = new DetailAcctParam(number,params);
						detailAcctPatams.add(detailAcctPatam);
					}
				}
			}else{
				//若没有辅助项，即是科目 需要 无视辅助项 参与公式计算的需求，则辅助项值map置为空
				for(String number :numberSet) {
					// A null assist group marks a detail that is computed without assist
					// dimensions.
					DetailAcctParam detailAcctPatam = new DetailAcctParam(number,null);
					detailAcctPatams.add(detailAcctPatam);
				}
			}
			AcctParam acctParam = new AcctParam(detailAcctPatams);
			ctx.getAcctParams().add(acctParam);
		}
	}

	private Set<String> acctIdsToNumbers(Set<Long> acctIds, ReClassNumberIDParam numberIDParam) {
		Map<Long, String> acctToNumberMap = numberIDParam.getAcctToNumberMap();
		Set<String> numberSet = new HashSet<>(acctToNumberMap.size());
		for(Long acctId : acctIds){
			numberSet.add(acctToNumberMap.get(acctId));
		}
		return numberSet;
	}
	
}
