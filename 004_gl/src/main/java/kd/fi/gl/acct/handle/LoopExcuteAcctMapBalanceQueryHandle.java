/*
 * Runs each query task held in the account-map context and publishes the computed formula amounts
 * into the shared result map. handle passes eight task maps from AcctMapContext to query in a
 * fixed order. For each task, query executes it, gathers the FormulaParam sets from every cell of
 * the task's table, and writes one value/type entry per formula key into the result map. Each
 * task's batch is also logged.
 */
package kd.fi.gl.acct.handle;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContextKey;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.FormulaParam;

public class LoopExcuteAcctMapBalanceQueryHandle {
    private static final Log log = LogFactory.getLog(LoopExcuteAcctMapBalanceQueryHandle.class);

    /**
     * Order matters only for duplicates: a formula key written by a later map replaces the entry
     * an earlier map put in the shared result map.
     */
    public void handle(BuildAcctMapContext buildAcctMapContext, AcctMapContext contextValue) {
        query(buildAcctMapContext, contextValue.getPL_CU_RC());
        query(buildAcctMapContext, contextValue.getNPL_CU_RC());
        query(buildAcctMapContext, contextValue.getPL_NCU_RC());
        query(buildAcctMapContext, contextValue.getNPL_NCU_RC());
        query(buildAcctMapContext, contextValue.getPL_CU_NRC());
        query(buildAcctMapContext, contextValue.getNPL_CU_NRC());
        query(buildAcctMapContext, contextValue.getPL_NCU_NRC());
        query(buildAcctMapContext, contextValue.getNPL_NCU_NRC());
    }

    private void query(BuildAcctMapContext buildAcctMapContext, Map<AcctMapContextKey, QueryTask> acctMapContextMap) {
        for (Map.Entry<AcctMapContextKey, QueryTask> acctMapContextEntry : acctMapContextMap.entrySet()) {
            QueryTask queryTask = acctMapContextEntry.getValue();
            // The task's table is read only after execute, so this call must come first.
            queryTask.execute();

            Map<String, Map<String, Object>> resultMap = buildAcctMapContext.getResultMap();

            Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulaParamsMap = queryTask.getMap();
            Map<String, Object> logMap = new HashMap<>(12);
            // Cells of the table can share formulas, so the sets are merged into one HashSet;
            // duplicates collapse by FormulaParam equality before anything is written.
            Set<FormulaParam> resultFormulas = new HashSet<>();
            for (Table.Cell<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> setCell : formulaParamsMap.cellSet()) {
                Set<FormulaParam> logFormulas = setCell.getValue();
                resultFormulas.addAll(logFormulas);
            }

            for (FormulaParam formula : resultFormulas) {
                Map<String, Object> acctValMap = new HashMap<>();
                // Both branches store the amount; only "type" differs, 1 when there is no error
                // message and -1 when one is set.
                if (formula.getErrorMsg() == null){
                    acctValMap.put("v", formula.getAmtResult());
                    acctValMap.put("type", 1);
                }else{
                    acctValMap.put("v", formula.getAmtResult());
                    acctValMap.put("type", -1);
                }
                // put replaces any earlier entry for the same key, including entries from other
                // tasks in this run.
                resultMap.put(formula.getKey(), acctValMap);
                logMap.put(formula.getKey(), acctValMap);
            }
            log.info(ResManager.loadKDString("重分类分8Map取数结果：","LoopExcuteAcctMapBalanceQueryHandle_0", "fi-gl-mservice") + logMap.toString());
        }
    }
}
