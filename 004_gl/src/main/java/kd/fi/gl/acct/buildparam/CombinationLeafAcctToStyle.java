/*
 * Walks every account in assistToAcctMap that has leaf accounts, recording its dc value in dcSet,
 * its assist style for each of its leaf numbers in leafAcctToStyleMap, and the names of its
 * dimensions that have values as one entry in valFlexsSet. Accounts without leaf ids add nothing,
 * so valFlexsSet gets one entry per account that was kept.
 */
package kd.fi.gl.acct.buildparam;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class CombinationLeafAcctToStyle extends AbstractBuildParamMapAction {

    public CombinationLeafAcctToStyle(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<Long, Map<String, Set<Object>>> assistToAcctMap = ctx.getAssistToAcctMap();
        ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();
        Map<Long, String> acctToDcMap = numberIDParam.getAcctMasterToDcMap();

        for (Map.Entry<Long, Map<String, Set<Object>>> acttEntry : assistToAcctMap.entrySet()) {
            // 取得科目id所对应的叶子科目并制作map
            long acctId = acttEntry.getKey();
            Set<Long> leafAcctIds = ctx.getAcctToRCAcctIdsMap().get(acctId);
            if (leafAcctIds == null || leafAcctIds.isEmpty()) {
                continue;
            }
            // dcSet is created by init, so this step runs after it; accounts sharing a dc value
            // add it once.
            ctx.getDcSet().add(acctToDcMap.get(acctId));
            Set<String> numberSet = acctIdsToNumbers(leafAcctIds, numberIDParam);
            // Unboxing throws NullPointerException if the account has no style entry.
            int assistStyle = ctx.getAcctToAssistStyleMap().get(acctId);
            for (String number : numberSet) {
                // A leaf number shared by several accounts keeps the style of the last one
                // iterated.
                ctx.getLeafAcctToStyleMap().put(number, assistStyle);
            }
            Map<String, Set<Object>> assistMap = acttEntry.getValue();
            Set<String> flexs = new HashSet<>();
            for (Map.Entry<String, Set<Object>> assistEtnry : assistMap.entrySet()) {
                String flex = assistEtnry.getKey();
                Set<Object> vals = assistEtnry.getValue();
                // Dimensions with null or empty value sets are left out.
                if (vals != null && vals.size() > 0) {
                    flexs.add(flex);
                }
            }
            // 这个位置数量和科目数量一致，可以通过位置与叶子科目匹配
            ctx.getValFlexsSet().add(flexs);
        }
    }

    private Set<String> acctIdsToNumbers(Set<Long> acctIds, ReClassNumberIDParam numberIDParam) {
        Map<Long, String> acctToNumberMap = numberIDParam.getAcctToNumberMap();
        Set<String> numberSet = new HashSet<>(acctToNumberMap.size());
        for (Long acctId : acctIds) {
            numberSet.add(acctToNumberMap.get(acctId));
        }
        return numberSet;
    }

}
