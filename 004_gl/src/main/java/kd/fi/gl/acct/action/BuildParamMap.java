/*
 * Runs a fixed chain of build steps over one shared context. When the grouped result reaches a
 * size limit, it runs a balance query for each group at once. buildContext loads every input into
 * a new BuildParamMapContext, then runs seven steps in the written order, each given that same
 * context. Afterwards it checks the group map held on the caller's BuildAcctMapContext against
 * DEFAULT_SPLIT_SIZE.
 */
package kd.fi.gl.acct.action;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.buildparam.BuildAcctParams;
import kd.fi.gl.acct.buildparam.BuildParamMapContext;
import kd.fi.gl.acct.buildparam.BuildQueryTask;
import kd.fi.gl.acct.buildparam.CombinationAssistMap;
import kd.fi.gl.acct.buildparam.CombinationLeafAcctToStyle;
import kd.fi.gl.acct.buildparam.FormulaDc;
import kd.fi.gl.acct.buildparam.InitAssistToAcctMapEntry;
import kd.fi.gl.acct.buildparam.NewFormulaParam;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMap {

    /**
     * 分组聚合数量达到该值时先执行查询
     */
    public static final int DEFAULT_SPLIT_SIZE = 100000;

    public void buildContext(BuildAcctMapContext buildAcctMapContext
            , Map<Long, Map<String, Set<Object>>> assistToAcctMap
            , Map<Long, Integer> acctToAssistStyleMap
            , Map<Long, Set<Long>> acctToRCAcctIdsMap
            , ReClassNumberIDParam numberIDParam
            , String fetchType
            , long currencyId
            , long orgId
            , String formulaKey
            , long bookTypeId
            , long acctTableId
            ,Long startPeriodId, Long endPeriodId
            , int acctReClass
            , String contraAccount
            , Map<String, Set<Long>> comAssistIdMap) {

        // Each call starts from a new context object that all seven steps below share.
        BuildParamMapContext ctx = new BuildParamMapContext();
        //初始化
        ctx.init(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam, fetchType, currencyId, orgId, formulaKey, bookTypeId, acctTableId, startPeriodId, endPeriodId, acctReClass, contraAccount, comAssistIdMap);
        // 构建结果
        new InitAssistToAcctMapEntry(ctx).excute();
        new CombinationAssistMap(ctx).excute();
        new CombinationLeafAcctToStyle(ctx).excute();
        new FormulaDc(ctx).excute();
        new NewFormulaParam(ctx).excute();
        new BuildAcctParams(ctx).excute();
        new BuildQueryTask(ctx).excute();

        // The groups are read from buildAcctMapContext, the same object passed to ctx.init, not
        // from ctx.
        AssistAcctGroupMapContext assistAcctGroupMapContext = buildAcctMapContext.getAssistAcctGroupMapContext();
        Map<Set<String>, AcctMapContext> groupMap = assistAcctGroupMapContext.getGroupMap();
        //聚合后数量过多的话先执行查询
        if (assistAcctGroupMapContext.getSize() >= DEFAULT_SPLIT_SIZE) {
            // At 100000 or more, every group is queried now and the group data is cleared
            // afterwards. Below the limit, the groups stay on the context untouched.
            for (Map.Entry<Set<String>, AcctMapContext> setAcctMapContextEntry : groupMap.entrySet()) {
                AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                // A new handler is made for each group and given both the whole build context and
                // that group's context.
                new LoopExcuteAcctMapBalanceQueryHandle().handle(buildAcctMapContext, contextValue);
            }
            //清理已处理的分组数据
            assistAcctGroupMapContext.clear();
        }

    }


}
