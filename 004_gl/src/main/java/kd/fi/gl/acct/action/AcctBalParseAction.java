/*
 * Resolves a reclassification balance request into per-formula results. parseParam groups the
 * formula map by an "org,book type,year,period" key built in getBookStrSet, then submits one
 * Callable per group to GLThreadService.computeAcct. Each task resolves numbers to ids through
 * ReClassNumberIDParam, validates every formula of its group and feeds the valid ones into a
 * BuildAcctMapContext. It then runs LoopExcuteAcctMapBalanceQueryHandle on each assist group and
 * merges amounts and errors into the resultMap that all tasks share. The calling thread waits on
 * every future before returning that map, and a task failure surfaces wrapped in BOSException.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * 科目余额报表数据取数参数公式解析类
 */
public class AcctBalParseAction {
    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);

    /**
     * Prefix put in front of every PerformanceWatch label so the timing lines of this class can be
     * found together in the log.
     */
    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -AcctBalParseAction-: ";

    /**
     * 重分类取数-对公式进行解析
     */
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        // Any exception, including one raised inside a worker task and surfaced through
        // Future.get, is caught by the outer catch, logged and rethrown as BOSException. Formulas
        // that fail validation are not exceptions but entries in the returned map with keys "type"
        // and "v".
        try {
        	PerformanceWatch watch_Parse = new PerformanceWatch(AcctBalParseAction.class, "parseParam", false);
        	watch_Parse.start(ACCTLOG + "parseParam start");
            printLog(reClassParam);

            String comOrgNumber = reClassParam.getOrgNumber();
            // The main book type number is only a fallback for formulas whose book type field is
            // blank. With several matching book types, the one taken is whichever key the HashMap
            // iterates first.
            Map<String, Long> mainBookTypeMap = getMainBookType();
            String mainBookTypeNumber = "";
            if (mainBookTypeMap.size() > 0) {
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
            }
            // Fails the whole request when no book type was found, before any formula is grouped
            // or any task is started.
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(
                        ResManager.loadKDString("取数参数的组织取不到主账簿类型", "AcctBalParseAction_1", "fi-gl-mservice"));
            }

            int comFy = reClassParam.getFy();
            int comPeriod = reClassParam.getPeriod();
            String comAdjustPeriod = reClassParam.getAdjustPeriod();
            List<String> scopePeriods = reClassParam.getScopePeriods();
            String comAssistStr = reClassParam.getComAssistStr();

            AcctUtil acctUtil = new AcctUtil();
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());

            // A formula missing its org or book type, with no request-level fallback for it, gets
            // an error entry in resultMap here and is left out of every group, so no task sees it.
            Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);
            List<Future<Boolean>> futures = new ArrayList<>(bookStrToFormulasMap.size());
            watch_Parse.stop();
            watch_Parse.start(ACCTLOG + "bookStrSet" + bookStrToFormulasMap.keySet() + " GLThreadService.computeAcct");
            // set out bookTypeNumber
            String finalMainBookTypeNumber = mainBookTypeNumber;

            /**
             * 按账簿查询考虑基于多组织基础上的取数实现
             *
             */
            for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {
                String bookStr = bookEntry.getKey();
                Map<String, List<String>> formulasMap = bookEntry.getValue();

                // All tasks read reClassParam and scopePeriods and write into the same resultMap,
                // both directly through setErrorMessage and at the end through setFormulaAmt.
                // Errors recorded with type -2 or from exceptions go first into the group's own
                // error map.
                futures.add(GLThreadService.computeAcct(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        PerformanceWatch watch = new PerformanceWatch(AcctBalParseAction.class, "parseParam", false);
                        watch.start(ACCTLOG + " bookStr " + bookStr+" ReClassNumberIDParam");
                        // Resolves the numbers used by this group to ids. An org id, book type id
                        // or account table id of 0 is treated below as not found.
                        ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);
                        long acctOrgId = numberIDParam.getOrgId();
                        long bookTypeId = numberIDParam.getBookTypeId();
                        long acctTableId = numberIDParam.getAcctTableId();

                        // Computed once per group but applied per formula only after that
                        // formula's period format has been checked, so a bad period is reported in
                        // preference to a missing org or book type.
                        String bookErrorMessage = checkBook(bookStr, acctOrgId, bookTypeId);

                        BuildAcctMapContext buildAcctMapContext = new BuildAcctMapContext();
                        watch.stop();
                        watch.start(ACCTLOG + "bookStr " + bookStr+" buildAcctMapContext build start");
                        // Field positions in each formula list: 0 org, 1 book type, 2 account and
                        // assist list, 3 fetch type, 4 year, 5 period, 6 currency, and optional 7
                        // reclass scheme, 8 contra-account flag, 9 common assist string. A failure
                        // in one formula is caught at the end of the loop body and does not stop
                        // the others.
                        for (Map.Entry<String, List<String>> entry : formulasMap.entrySet()) {
                            try {
                                //key:取数项编码 |公式序列  value:组织编码| 账簿类型编码| 核算维度|取数类型|期间切割参数 ;
                                String acctKeyId = entry.getKey();
                                List<String> paramFields = entry.getValue();
                                // 取表字段值，公式参数值
                                String tmpOrgNumber = paramFields.get(0);
                                if (StringUtils.isBlank(tmpOrgNumber)) {
                            	    tmpOrgNumber = comOrgNumber;
                                } 
                                String tmpBookTypeNumber = paramFields.get(1);
                                if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                    tmpBookTypeNumber = finalMainBookTypeNumber;
                                }
                                // 多年度，取期间号
                                String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                                String fetchType = paramFields.get(3);

                                // Same substitution as getBookStrSet: with no own period (blank or
                                // "0") the second scope period is used, so scopePeriods must hold
                                // at least two elements whenever it is not empty.
                                if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                                    periodParam = String.valueOf(scopePeriods.get(1));
                                }
                                // Rebuilds the group key exactly as getBookStrSet did, so only
                                // formulas belonging to the current group key are handled by this
                                // task.
                                if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam)) {
                                    continue;
                                }

                                // 期间格式正确，A-期号，B-区间
                                if (!AcctUtil.checkPeriodFormat(periodParam)) {
                                    setErrorMessage(resultMap, -1,
                                            ResManager.loadKDString("公式的期间格式不正确", "AcctBalParseAction_17", "fi-gl-mservice"),
                                            entry.getKey());
                                    continue;
                                }

                                // An org or book type that could not be resolved marks every
                                // remaining formula of the group with the same message.
                                if(!StringUtils.isEmpty(bookErrorMessage)){
                                	setErrorMessage(resultMap, -1, bookErrorMessage, entry.getKey());
                                    continue;
                                }

                                // The parsed result is keyed by account id; an empty map means
                                // none of the listed account numbers resolved for this org.
                                String acctToAssistList = paramFields.get(2);

                                // 科目-辅助核算 目前挂接核算
                                Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam,
                                        acctKeyId);

                                if (DebugTrace.enable()) {
                                    log.info("acctUtil_assistToAcctMap : " + DebugTraceHelper.toString(assistToAcctMap));
                                }

                                // Errors put in the group's error map use putIfAbsent, so the
                                // first error for a formula key wins; setFormulaAmt later copies
                                // them into resultMap.
                                if (assistToAcctMap.isEmpty()) {
                                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                    Map<String, Object> message = new HashMap<>(8);
                                    message.put("type", -2);
                                    message.put("v", String.format(ResManager.loadKDString("%1$s组织无法解析编码为%2$s的科目，请检查公式",
                                                                                            "AcctBalParseAction_5", "fi-gl-mservice"),
                                                                    tmpOrgNumber, acctToAssistList));
                                    errorInfoMap.putIfAbsent(entry.getKey(), message);
                                    continue;
                                }
                                // A blank fetch type is only checked after the accounts resolved,
                                // so an unresolvable account list is reported first.
                                if (StringUtils.isBlank(fetchType)) {
                                    setErrorMessage(resultMap, -1,
                                            ResManager.loadKDString("取数类型不能为空", "AcctBalParseAction_2", "fi-gl-mservice"),
                                            entry.getKey());
                                    continue;
                                }
                                // The reclass membership test and buildContext both receive this
                                // upper-case form.
                                fetchType = fetchType.toUpperCase();

                                Long startPeriodId;
                                Long endPeriodId;
                                // Re-reads the raw period, discarding the scope-period
                                // substitution made above, so the branch below can tell whether
                                // the formula carries its own period.
                                periodParam = AcctUtil.getPeriodParam(paramFields.get(5));

                                //多个期间取值,默认取第一个期间
                                if ((!StringUtils.isBlank(periodParam) && !periodParam.equals("0")) || !CollectionUtils.isNotEmpty(scopePeriods)) {
                                    // Single-period branch, taken when the formula has its own
                                    // non-zero period or scopePeriods is empty; otherwise the
                                    // range from the first to the second scope period is used.
                                    int fy = -1;
                                    // Default period text is the request's adjust period when
                                    // present, else its period number. It survives only when
                                    // dealYearAndPeriod does not return a year and period.
                                    String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
                                    //公式里带的期间
                                    String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)), comPeriod, comAdjustPeriod, paramFields.get(4), comFy, numberIDParam.getPeriodFromYearMap());
                                    // The key is expected as year and period joined by one dash.
                                    // Any other shape leaves fy at -1 and the default period text
                                    // in place.
                                    String[] yearAndPeriod = yearAndPeriodKey.split("-");
                                    if (yearAndPeriod.length == 2) {
                                        fy = Integer.parseInt(yearAndPeriod[0]);
                                        periodStr = yearAndPeriod[1];
                                    }
                                    // 期间负数跨度两年时报错
                                    if (!periodStr.endsWith("T") && fy == -1) {
                                        // With no year resolved, only period text ending in "T"
                                        // may go on, and it is then looked up with year -1.
                                        setErrorMessage(resultMap, -1,
                                                ResManager.loadKDString("期间负数不能跨度两年", "AcctBalParseAction_3", "fi-gl-mservice"),
                                                entry.getKey());
                                        continue;
                                    }

                                    // Start and end are the same id here, looked up by
                                    // "year,period".
                                    startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                                    endPeriodId = startPeriodId;
                                } else {
                                    //公式里带的期间
                                    String startPeriodNumber = String.valueOf(scopePeriods.get(0));
                                    String endPeriodNumber = String.valueOf(scopePeriods.get(1));
                                    // The year field wins unless blank or "0", otherwise the
                                    // request year is used. A non-numeric year makes parseInt
                                    // throw, which the catch below records as an exception for
                                    // this formula.
                                    int fy = (!StringUtils.isBlank(paramFields.get(4))
                                            && !paramFields.get(4).equals("0")) ? Integer.parseInt(paramFields.get(4)) : comFy;
                                    // Both ends of the range are looked up by "year,periodNumber"
                                    // in the season map rather than the single-period map.
                                    startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + startPeriodNumber);
                                    endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + endPeriodNumber);
                                }

                                // A missing id at either end gives the same message in both
                                // branches.
                                if (startPeriodId == null || endPeriodId == null) {
                                    setErrorMessage(resultMap, -1,
                                            ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "AcctBalParseAction_4", "fi-gl-mservice"),
                                            entry.getKey());
                                    continue;
                                }

                                // An account table id of 0 means no book exists for the org and
                                // book type pair.
                                if (acctTableId == 0) {
                                    setErrorMessage(resultMap, -1,
                                            String.format(ResManager.loadKDString("组织:%1$s和账簿类型:%2$s，未建立账簿;", "AcctBalParseAction_10", "fi-gl-mservice"),
                                                    tmpOrgNumber, tmpBookTypeNumber),
                                            entry.getKey());
                                    continue;
                                }

                                String currencyNumber = paramFields.get(6);
                                long currencyId = 0;
                                // Currency id stays 0 when the field is blank or the number is not
                                // in the currency map.
                                if (!StringUtils.isBlank(currencyNumber)) {
                                    currencyId = (numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null) ? 0 :
                                            numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                                }

                                //科目辅助核算分配的核算类型信息：<key:科目id,value:ACCTASSISSTYPE>
                                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>(64);
                                //根据重分类方案 所属科目 会计科目重分类ID 的信息：<key:科目id,value:Set<会计科目重分类ID>>
                                Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>(64);
                                // Non-reclass fetch types give every resolved account assist style
                                // 2 and map it to its leaf accounts from getAcctToAllLeafMap,
                                // which is null when the account has no entry there. Reclass fetch
                                // types let acctReClassDeal fill both maps, with field 7, when
                                // present, overriding this request-level scheme.
                                int acctReClass = reClassParam.getAcctReClass();

                                //只有重分类取数 才会需要分析到明细

                                if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                                    Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                                    Set<Long> acctIds = assistToAcctMap.keySet();

                                    for (Long acctId : acctIds) {
                                        acctToAssistStyleMap.put(acctId, 2);
                                        acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                                    }
                                } else {
                                    if (paramFields.size() > 7 && StringUtils
                                            .isNotBlank(paramFields.get(7))) {
                                        acctReClass = Integer.parseInt(paramFields.get(7));
                                    }
                                     //重分类方案 => 会计科目重分类
                                    acctUtil.acctReClassDeal(acctReClass, assistToAcctMap,
                                            acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);
                                }

                                // Contra-account flag defaults to "N" unless field 8 is present
                                // and not blank.
                                String contraAccount = "N";
                                if (paramFields.size() > 8 && StringUtils
                                        .isNotBlank(paramFields.get(8))) {
                                    contraAccount = paramFields.get(8);
                                }

                                //权限校验
                                if (acctToAssistStyleMap.isEmpty()) {

                                    // An empty style map after the steps above is reported as a
                                    // missing account permission, quoting only the part of field 2
                                    // before the first "|".
                                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                    String[] accountValues = acctToAssistList.split("\\|");
                                    String acctsStr = accountValues[0];
                                    Map<String, Object> message = new HashMap<>(8);
                                    message.put("type", -2);
                                    message.put("v", String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限",
                                                                                            "AcctBalParseAction_15", "fi-gl-mservice"),
                                                                    tmpOrgNumber, acctsStr));
                                    
                                    errorInfoMap.putIfAbsent(entry.getKey(), message);
                                    continue;
                                }

                                // 公共维度
                                //序列：公共维度ID值
                                //核算项目排序使用ID序列
                                Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                                // Field 9, when present, replaces the request-level common assist
                                // string for this formula alone; a blank string leaves
                                // comAssistIdMap empty.
                                String tempComAssistStr  = comAssistStr;
                                if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                                    tempComAssistStr = paramFields.get(9);
                                }
                                if (StringUtils.isNotBlank(tempComAssistStr)) {
                                    if (!AcctUtil.checkComAssistFormat(tempComAssistStr, Boolean.FALSE)) {
                                        setErrorMessage(resultMap, -1,
                                                ResManager.loadKDString("公共维度参数设置不正确", "AcctBalParseAction_19", "fi-gl-mservice"),
                                                entry.getKey());
                                        continue;
                                    }
                                    // Uses this group's value and range tables; values that
                                    // resolve to nothing are kept as -1L, as getComAssistIdMap
                                    // shows.
                                    comAssistIdMap =  getComAssistIdMap(tempComAssistStr, numberIDParam.getComAssistToValueIdTable(),
                                            numberIDParam.getComAssistToValRangeIdTable());
                                }
                                if (DebugTrace.enable()) {
                                    log.info("formulaKey = " + entry.getKey() + ", comAssistIdMap : " + comAssistIdMap);
                                }

                                // Valid formulas only add to the group's context here; no balance
                                // is queried until the whole group has been walked.
                                new BuildParamMap().buildContext(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap,
                                        numberIDParam, fetchType, currencyId, acctOrgId, acctKeyId,
                                        bookTypeId, acctTableId, startPeriodId, endPeriodId, acctReClass,
                                        contraAccount, comAssistIdMap);
                            } catch (Exception e) {
                                // Any exception in one formula becomes a type -1 entry holding the
                                // formula entry and the error text, unless an earlier error was
                                // stored for the same key.
                                log.info("重分类取数公式异常信息：" + GLUtil.printError(e));
                                Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -1);
                                message.put("v", String.format(ResManager.loadKDString("当前公式： %s 异常  ", "AcctBalParseAction_6", "fi-gl-mservice"), entry) + GLUtil.printError(e));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                            }
                        }
                        // 组管理上下文是否为空
                        watch.stop();
                        watch.start(ACCTLOG + "bookStr " + bookStr+" buildAcctMapContext handle getBalance");
                        // Each assist group in the context is queried in turn. With no valid
                        // formula the query step is skipped, but errors are still merged below.
                        if(buildAcctMapContext.getAssistAcctGroupMapContext().getSize()>0) {
                        	// 开始遍历分组管理上下文
                            for(Map.Entry<Set<String>,AcctMapContext> setAcctMapContextEntry : buildAcctMapContext.getAssistAcctGroupMapContext().getGroupMap().entrySet()){
                            	AcctMapContext  contextValue = setAcctMapContextEntry.getValue();
                                new LoopExcuteAcctMapBalanceQueryHandle().handle(buildAcctMapContext, contextValue);
                            }
                            // Cleared after all groups were handled, so the context's group map is
                            // not reused by setFormulaAmt.
                            buildAcctMapContext.getAssistAcctGroupMapContext().clear();
                        }
                        // 将本账簿的取数结果与异常信息写入总结果
                        setFormulaAmt(buildAcctMapContext, resultMap, numberIDParam);
                        watch.stop();
                        return true;
                    }
                }));
            }

            // Waits in submission order. The first failing task ends the wait, and its exception
            // reaches the outer catch.
            for (Future<Boolean> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw e;
                }
            }
            watch_Parse.stop();
            log.info(watch_Parse.show());
            return resultMap;
        } catch (Exception e) {
            log.info(ResManager.loadKDString("重分类取数异常信息：", "AcctBalParseAction_7", "fi-gl-mservice") + GLUtil.printError(e));
            throw new BOSException(e);
        }

    }

    /**
     * Turns a common assist string into a map from assist key to value ids. Keys with an empty
     * value set map to an empty id set, and keys with a null set are left out. Whether a key's
     * values are ranges is decided by its first value only. Range values lose their first and last
     * character before lookup in the range table, and others are looked up as they are in the
     * value table. A value that resolves to nothing contributes -1L, so such a key still ends with
     * a non-empty set.
     */
    private Map<String, Set<Long>> getComAssistIdMap(String tempComAssistStr, Table<String, String, Set<Long>> comAssistToValueIdTable,
                                                  Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(tempComAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {

            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();

            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                comAssistIdMap.put(comAssistKey, new HashSet<>(8));
                continue;
            }

            if (valueNumberSet != null) {
                String tempValueNumber = valueNumberSet.iterator().next();
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e-> new HashSet<>(8));
                        // For example, a five-character range value is looked up by its middle
                        // three characters.
                        String tempValueNum = valueNumber.substring(1, valueNumber.length() - 1);
                        if (CollectionUtils.isNotEmpty(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum))) {
                            allValueIdSet.addAll(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum));
                        } else {
                            allValueIdSet.add(-1L);
                        }
                    }

                } else {
                    for(String valueNumber :  valueNumberSet){
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e-> new HashSet<>(8));
                        if (CollectionUtils.isNotEmpty(comAssistToValueIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValueIdTable.get(comAssistKey, valueNumber));
                        } else {
                            allValueIdSet.add(-1L);

                        }
                    }
                }
            }

        }

        return comAssistIdMap;

    }


    /**
     * 子结果返回加入总结果
     */
    private void setFormulaAmt(BuildAcctMapContext buildAcctMapContext, Map<String, Map<String, Object>> resultMap,
                               ReClassNumberIDParam numberIDParam) {
        // Builder results are copied first, then each error entry is merged into the map of its
        // formula key, so "type" and "v" from an error replace the same keys of an amount entry.
        Map<String, Map<String, Object>> builMap = buildAcctMapContext.getResultMap();
        log.info(ResManager.loadKDString("重分类分批取数结果：", "AcctBalParseAction_18", "fi-gl-mservice") + builMap.toString());
        resultMap.putAll(builMap);
        Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();

        for (Map.Entry<String, Map<String, Object>> entry : errorInfoMap.entrySet()) {
            String acctKeyId = entry.getKey();
            Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e-> new HashMap<>(128));
            acctValMap.putAll(entry.getValue());
        }

        log.info(ResManager.loadKDString("重分类取数异常：", "AcctBalParseAction_20", "fi-gl-mservice") + errorInfoMap.toString());
    }

    /**
     * Replaces any existing entry for the key outright, unlike the group error map that keeps the
     * first error; the type is stored as an Integer.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, int type, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>(32);
        map.put("v", ResManager.loadKDString(errorMessage,"BCMBalanceParamParseUtils","AcctBalParseAction_7"));
        map.put("type", type);
        resultMap.put(key, map);
    }

    /**
     * Returns an empty string when both ids are non-zero. An org id of 0 is checked first and
     * named by the first segment of bookStr; otherwise a book type id of 0 is named by the second
     * segment, or by the org segment when bookStr has no comma.
     */
    private String checkBook( String bookStr, long acctOrgId, long bookTypeId) {
    	String bookErrorMessage = "";
    	String[] orgBookTypes = bookStr.split(",");
    	String orgNumber = orgBookTypes[0];
    	 if (acctOrgId == 0) {
    		 bookErrorMessage = String
                     .format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "AcctBalParseAction_8", "fi-gl-mservice"), orgNumber);
         }
         else if ( bookTypeId == 0) {
        	 bookErrorMessage = String
                     .format(ResManager.loadKDString("账簿类型编码:%s，找不到对应组织信息;", "AcctBalParseAction_9", "fi-gl-mservice"),
                             orgBookTypes.length > 1 ? orgBookTypes[1] : orgNumber);
         }
         return bookErrorMessage;
    }

    /**
     * Groups formulas by "org,book type,year,period". A blank org or book type falls back to the
     * request org or the main book type, and a blank or "0" period falls back to the second scope
     * period. For example, a blank org with request org "A", book "B", year "0", blank period and
     * scope periods ["1","3"] goes under "A,B,0,3". Formulas with no org or book type at either
     * level get an entry whose type is the String "-1" in resultMap and are not grouped.
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber,
                                                               List<String> scopePeriods, Map<String, Map<String, Object>> resultMap) {
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            @SuppressWarnings("unchecked")
			List<String> paramFields = (List<String>) entry.getValue();

            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
            	if (StringUtils.isBlank(comOrgNumber)) {
                	String tip = ResManager.loadKDString("找不到组织","AcctBalParseAction_403", "fi-gl-mservice");
                    Map<String,Object> tipMap = new HashMap<>(64);
	                tipMap.put("v", tip);
	                tipMap.put("type", "-1");
	                resultMap.put(key, tipMap);
                    continue;
                } else {
                    tmpOrgNumber = comOrgNumber;
                }
                
            }

            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
            	if (StringUtils.isBlank(comBookTypeNumber)) {
                	String tip = ResManager.loadKDString("找不到账簿类型","AcctBalParseAction_404", "fi-gl-mservice");
                	Map<String,Object> tipMap = new HashMap<>(64);
   	                tipMap.put("v", tip);
   	                tipMap.put("type", "-1");
   	                resultMap.put(key, tipMap);
                    continue;
                } else {
                	tmpBookTypeNumber = comBookTypeNumber;
                }
                
            }

            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                periodParam = String.valueOf(scopePeriods.get(1));
            }

            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;

            Map<String, List<String>> formulasMap = bookStrToFormulasMap.computeIfAbsent(bookStr, x-> new HashMap<>(64));
            formulasMap.put(key, paramFields);
        }

        return bookStrToFormulasMap;
    }

    /**
     * Collects the number and id of every book type row whose accounttype equals "1"; a repeated
     * number keeps the id of the last row read.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>(8);
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(ftype);

        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        return numberToIdMap;
    }

    /**
     * Logs the request header and then the formula entries in batches. Above 1000 formulas only a
     * header with empty text is written. Otherwise the first batch holds 101 entries, because
     * logCount starts at 1 and the entry that passes 100 is appended before flushing, and each
     * later batch holds 102, because logCount restarts at 0. The remainder goes out with the next
     * index, or unnumbered when no batch was flushed.
     */
    private void printLog(ReClassParam reClassParam) {
        log.info("ACCT重分类取数，报表参数：" + reClassParam.getAcctReClass()
                + ",组织编码：" + reClassParam.getOrgNumber()
                + ",期间：" + reClassParam.getPeriod());

        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        if (paramMap.size() > 1000) {
            log.info("ACCT重分类公式：" + logBuilder);
            return;
        } else {
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                } else {
                    logBuilder.append(entry);
                    logCount++;
                }
            }
        }
        if (logIndex == 1) {
            log.info("ACCT重分类公式：" + logBuilder);
        } else {
            log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
        }
    }
}
