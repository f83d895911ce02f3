/*
 * Answers a floating account-balance query and returns one JSON result per formula. The parameter
 * string is parsed into formulas, and each formula is checked for format. The formulas that pass
 * are used to build one shared AcctFloatContext of lookups: orgs, books, periods, accounts, assist
 * dimensions and hg datasets. Each legal formula is then checked against those lookups and its
 * reclassification is resolved to actual account ids. Its balances are fetched through
 * BalanceQueryExecutor, joined with and filtered by assist dimensions, and summed per combination
 * of floating assist value numbers into maps kept on the formula. Every formula, failed or not, is
 * finally written out by formula key with either its value map or its error message.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

/**
 * 科目余额浮动取数
 */
public class AcctFloatQueryServiceImpl implements AcctQueryExecutor {
    /**
     * Logger for per-formula timings, and for parameter and map dumps that are written only while
     * DebugTrace is enabled.
     */
    private final Log log = LogFactory.getLog("AcctFloatQueryServiceImpl");

    /**
     * 供外部调用
     *
     * @param param 取数参数
     * @return 各公式取数结果的JSON字符串
     **/
    @Override
    public String getBalance(String param) {
        // 1.获取和解析参数
        AcctFloatQueryParam acctFloatQueryParam = new AcctFloatQueryParam(param);
        // The parameter dump can be large, so it is skipped unless DebugTrace is on.
        if (DebugTrace.enable()) {
            printLog(acctFloatQueryParam);//参数较大，只在打开DebugTrace时打印
        }
        //2.解析公式
        List<AcctFloatQueryFormula> formulas = parseFormulas(acctFloatQueryParam);
        // 3.检查公式格式
        checkFormulaFormat(formulas);
        // 获取合法公式集合
        List<AcctFloatQueryFormula> legalFormulas = new ArrayList<>(formulas.size());
        // Formulas that failed the format check stay in the formulas list so that getResult still
        // reports their messages. Only the others take part in building the context, and only they
        // are queried.
        formulas.forEach(formula -> {
            if (StringUtils.isBlank(formula.getErrorMsg())) {
                legalFormulas.add(formula);
            }
        });
        // The context is built once, from the legal formulas only. Every formula in the loop below
        // reads the same maps and tables from it, so lookups are not repeated per formula.
        AcctFloatContext ctx = new AcctFloatContext(acctFloatQueryParam, legalFormulas);
        // Each step depends on the one before it. checkFormula guarantees that the org, book,
        // period, account and assist lookups used later are present. After it, the formula's error
        // message is still blank, unless getBalanceFieldIndex sets one during summing.
        for (AcctFloatQueryFormula formula : legalFormulas) {
            // 4.检查公式里的参数是否维护正确
            formula.setErrorMsg(checkFormula(ctx, formula));
            if (StringUtils.isNotBlank(formula.getErrorMsg())) {
                continue;
            }
            // 科目重分类校验(区分是否是重分类及获取重分类科目)
            Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
            Map<Long, Set<Long>> acctToReClassAcctIdsMap = new HashMap<>();
            dealReClassAccount(ctx, formula, acctToAssistStyleMap, acctToReClassAcctIdsMap);
            //通过取数服务拿科目期间的余额视图
            DataSet balance = getBalanceByAssist(ctx, formula, acctToReClassAcctIdsMap);
            // 5.分组计算余额
            reClassBalance(ctx, formula, balance, acctToReClassAcctIdsMap, acctToAssistStyleMap);
        }
        // 6.组装结果
        return getResult(formulas);
    }

    /**
     * 打印参数日志
     *
     * @param acctFloatQueryParam
     */
    private void printLog(AcctFloatQueryParam acctFloatQueryParam) {
        // Writes the common parameters on one line; the formula map itself is written separately
        // below in batches.
        log.info(String.format("ACCT param：%s,org number：%s,period：%s,assist param：%s", acctFloatQueryParam.getComAcctReClass(),
                acctFloatQueryParam.getComOrgNumber(), acctFloatQueryParam.getComPeriod(), acctFloatQueryParam.getRefParamMap()));
        Map<String, Object> formulaMap = acctFloatQueryParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // With more than 1000 formulas no entries are written: the label is logged with an empty
        // builder and the method returns.
        if (formulaMap.size() > 1000) {
            log.info("ACCT formula：" + logBuilder);
            return;
        }
        // Batching trace: logCount starts at 1, so entries 1–100 are appended and entry 101 is
        // appended and flushed as "formula1". The count then restarts at 0, so each later flush
        // holds 102 entries. Whatever is left is logged after the loop.
        for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
            if (logCount > 100) {
                logBuilder.append(entry);
                log.info("ACCT formula" + logIndex + "：" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
                continue;
            }
            logBuilder.append(entry);
            logCount++;
        }
        // A single batch is logged without an index. Otherwise the leftover is logged under the
        // next index, which may be an empty builder if the last flush consumed everything.
        if (logIndex == 1) {
            log.info("ACCT formula：" + logBuilder);
        } else {
            log.info("ACCT formula" + logIndex + "：" + logBuilder);
        }
    }

    /**
     * Each map entry becomes one formula. The key is the formula key, and the value is cast to a
     * list of strings, so a value of any other type fails here with a ClassCastException. All
     * formulas share the same parsed parameter object.
     */
    private List<AcctFloatQueryFormula> parseFormulas(AcctFloatQueryParam acctParam) {
        Map<String, Object> formulaMap = acctParam.getAcctFormulaMap();
        // 解析公式
        ArrayList<AcctFloatQueryFormula> formulas = new ArrayList<>(formulaMap.size());
        for (Map.Entry<String, Object> formulaEntry : formulaMap.entrySet()) {
            String formulaKey = formulaEntry.getKey();
            List<String> formulaParam = (List<String>) formulaEntry.getValue();
            formulas.add(new AcctFloatQueryFormula(acctParam, formulaKey, formulaParam));
        }
        return formulas;
    }

    // 检查公式的格式是否正确
    private void checkFormulaFormat(List<AcctFloatQueryFormula> formulas) {
        // The checks run in a fixed order and stop at the first failure for each formula, so only
        // one message is kept. The order is: accounts, assist range values, fetch type, period,
        // common assist string, and floating assists against their value lists.
        for (AcctFloatQueryFormula formula : formulas) {
            // Both account number collections of the formula are merged. The formula fails only if
            // both are empty.
            Set<String> accountNumberSet = new HashSet<>(formula.getAccountNumberToDynMap().keySet());
            accountNumberSet.addAll(formula.getAccountContinueNumberSet());
            String errorMsg = checkAccountFormat(accountNumberSet);
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkAssistRangeValFormat(formula.getAssistToRangeValueMap());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkFetchTypeFormat(formula.getFetchType());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkPeriodFormat(formula.getPeriod());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkComAssistFormat(formula.getComAssistStr());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkFloatAssistFormat(formula.getFloatAssistNumberList(), formula.getAssistToValueNumberMap());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
            }
        }
    }

    // 检查单个公式是否合适
    private String checkFormula(AcctFloatContext ctx, AcctFloatQueryFormula formula) {
        // Checks the formula against the context lookups, in the same first-failure style as the
        // format check. Later code depends on this order. For example, queryBalanceJoinAssist
        // reads the account book by org*booktype without a null check, and sumBalanceByAssist
        // dereferences each assist number without one.
        String errorMsg = checkOrg(ctx.getOrgNumberToIdMap(), formula.getOrgNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkAccountBook(ctx.getAccountBookMap(), formula.getOrgNumber(), formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 检查期间值
        errorMsg = checkPeriod(ctx.getPeriodMap(), formula.getFormulaKey());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 检查科目编码
        errorMsg = checkAccount(formula.getAccountNumberToDynMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 检查核算维度值
        errorMsg = checkAssist(formula, ctx.getAssistMap());
        return errorMsg;
    }


    // 公式涉及到重分类科目：科目实际对应的组合科目
    private void dealReClassAccount(AcctFloatContext ctx, AcctFloatQueryFormula formula,
                                    Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // Collects the ids of the accounts that resolved. The null guard matters only if this runs
        // before checkAccount has removed the missing entries.
        int reClassType = formula.getReClassType();
        Map<String, DynamicObject> accountNumberMap = formula.getAccountNumberToDynMap();
        Set<Long> accountIdSet = new HashSet<>(accountNumberMap.size());
        for (Map.Entry<String, DynamicObject> accountDynEntry : accountNumberMap.entrySet()) {
            DynamicObject accountDyn = accountDynEntry.getValue();
            if (accountDyn != null) {
                accountIdSet.add(accountDyn.getLong("id"));
            }
        }
        //非重分类取数类型：取全部明细科目
        if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType())) {
            Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
            //科目-辅助属性类型：1为科目类型,2为核算维度类型,3为科目有核算维度类型
            for (Long accountId : accountIdSet) {
                acctToAssistStyleMap.put(accountId, 2);
                // The context map may have no entry for the account, in which case null is stored
                // as its actual-account set.
                acctToReClassAcctIdsMap.put(accountId, allDetailedAccountMap.get(accountId));
            }
        } else {
            // Only the keys of the explicit assist value map are passed, so selecting assist
            // values, not ranges or all-values, is what switches acctReClassDeal to style 2.
            acctReClassDeal(reClassType, accountIdSet, acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx, formula.getAssistToValueNumberMap().keySet());
        }
        if (DebugTrace.enable()) {
            log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToReClassAcctIdsMap：" + acctToReClassAcctIdsMap);
            log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToAssistStyleMap：" + acctToAssistStyleMap);
        }
    }

    /**
     * 获取余额
     */
    private DataSet getBalanceByAssist(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // Times only the balance query and its in-memory joins and filters; the summing step is
        // timed separately in reClassBalance.
        long startTime = System.currentTimeMillis();
        //拿科目期间的余额视图
        DataSet balance = queryBalanceJoinAssist(ctx, formula, acctToReClassAcctIdsMap);
        long endTime = System.currentTimeMillis();
        log.info("get balance cost time：" + (endTime - startTime));
        return balance;
    }

    /**
     * 重分类余额
     */
    private void reClassBalance(AcctFloatContext ctx, AcctFloatQueryFormula formula, DataSet balance,
                                Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Integer> acctToAssistStyleMap) {
        long startTime = System.currentTimeMillis();
        // The row for the formula's org maps each assist number to a map from value id to the
        // value numbers that id stands for. buildAssistValueKeys uses it to turn a row's ids back
        // into floating value numbers.
        Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
        Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
        // 取数类型对应的取数字段
        Object[] balanceFieldIndex = getBalanceFieldIndex(formula, ctx.getCurrencyNumberToIdMap());
        if (Objects.nonNull(balanceFieldIndex)) {
            sumBalanceByAssist(balance, formula, ctx.getAssistMap(), balanceFieldIndex, assistValIdToNumMap,
                    acctToAssistStyleMap, acctToReClassAcctIdsMap,
                    ctx.getAccountIdToNumberMap(), ctx.getAllDetailedAccountMap());
        }
        long endTime = System.currentTimeMillis();
        log.info("sum balance cost all time：" + (endTime - startTime));
    }

    // 组装返回结果
    private String getResult(List<AcctFloatQueryFormula> formulas) {
        // Each formula key maps to v, success and failmsg. A formula with a blank error gets its
        // amount map in v; otherwise v is null and failmsg holds the message. Keys cannot collide,
        // because they come from the keys of the parsed formula map.
        try {
            Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
            for (AcctFloatQueryFormula formula : formulas) {
                Map<String, Object> acctValueMap = new HashMap<>(8);
                if (StringUtils.isBlank(formula.getErrorMsg())) {
                    acctValueMap.put("v", getAmountResult(formula));
                    acctValueMap.put("success", true);
                    acctValueMap.put("failmsg", null);
                } else {
                    acctValueMap.put("v", null);
                    acctValueMap.put("success", false);
                    acctValueMap.put("failmsg", formula.getErrorMsg());
                }
                resultMap.put(formula.getFormulaKey(), acctValueMap);
            }
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            log.error("acctFloat_getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new BOSException(e);
        }
    }

    // 公式里的科目不能为空
    private String checkAccountFormat(Set<String> accountNumberSet) {
        // The set already holds both account collections, so the formula fails only when neither
        // was given.
        if (accountNumberSet.isEmpty()) {
            return ResManager.loadKDString("公式科目数参数为空", "AcctFloatQueryServiceImpl_4",
                    "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    //核算维度区间值格式校验
    private String checkAssistRangeValFormat(Map<String, List<String>> assistToRangeValueMap) {
        // A range value must split into exactly two parts, either by comma or by '#'. "A01,A09"
        // passes, and so does "A01#A09". "A01" fails, and "A,B,C" fails because it gives three
        // comma parts and one '#' part. "A01," fails too, since split drops trailing empty strings
        // and leaves one part.
        for (List<String> rangeValueList : assistToRangeValueMap.values()) {
            for (String rangeValue : rangeValueList) {
                if (!(rangeValue.split(",").length == 2 || rangeValue.split("#").length == 2)) {
                    return String.format(ResManager.loadKDString("核算维度值：%s，格式不正确", "AcctFloatQueryServiceImpl_8",
                            "fi-gl-mservice", new Object[0]), rangeValue);
                }
            }
        }
        return "";
    }

    // 取数类型不能为空，且需要取数支持
    private String checkFetchTypeFormat(String fetchType) {
        if (StringUtils.isBlank(fetchType)) {
            return ResManager.loadKDString("取数类型不能为空", "AcctFloatQueryServiceImpl_6", "fi-gl-mservice", new Object[0]);
        }
        // A fetch type is accepted if it is a key in either the base-currency field map or the
        // original-currency field map. The map actually used is picked later from the currency.
        if (!BCMBalanceIndexParam.getFetchTypeField().containsKey(fetchType) && !BCMBalanceIndexParam.getFetchTypeForField().containsKey(fetchType)) {
            return ResManager.loadKDString("取数类型不正确", "AcctFloatQueryServiceImpl_14", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    // 期间需要符合格式
    private String checkPeriodFormat(String period) {
        // Period and common-assist syntax are delegated to AcctUtil. Only a message is produced
        // here; nothing is normalized.
        if (!AcctUtil.checkPeriodFormat(period)) {
            return ResManager.loadKDString("期间格式不正确。", "AcctFloatQueryServiceImpl_11",  "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    //公共维度格式校验
    private String checkComAssistFormat(String comAssistStr) {
        if (!AcctUtil.checkComAssistFormat(comAssistStr, false)) {
            return ResManager.loadKDString("公共维度参数格式不正确。", "AcctFloatQueryServiceImpl_12",
                    "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    // 含有浮动类型的核算维度需要含有取数范围
    private String checkFloatAssistFormat(List<String> floatAssistNumberList, Map<String, List<String>> assistToValueNumberMap) {
        // Every floating assist must have a non-empty value list in the value map. The first one
        // without values is named in the message.
        for (String floatAssistNum : floatAssistNumberList) {
            if (CollectionUtils.isEmpty(assistToValueNumberMap.get(floatAssistNum))) {
                return String.format(ResManager.loadKDString("编码为%s的浮动类型对应的浮动参数为空。", "AcctFloatQueryServiceImpl_13",
                        "fi-gl-mservice", new Object[0]), floatAssistNum);
            }
        }
        return "";
    }

    // 组织编码对应的组织信息
    private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
        // The org number must resolve in the context; the id found is used later as the only org
        // id of the balance query.
        if (!orgNumberToIdMap.containsKey(orgNumber)) {
            return String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "AcctFloatQueryServiceImpl_1",
                    "fi-gl-mservice", new Object[0]), orgNumber);
        }
        return "";
    }

    // 账簿类型对应的账簿类型信息
    private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
        if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
            return String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应账簿类型信息;", "AcctFloatQueryServiceImpl_2",
                    "fi-gl-mservice", new Object[0]), bookTypeNumber);
        }
        return "";
    }

    // 组织和账簿类型对应的账簿信息
    private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
        // The account book is keyed by org number and book type number joined with '*'. The query
        // methods use the same key to read the book type id.
        DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
        if (accountBookInfo == null) {
            return String.format(ResManager.loadKDString("找不到组织编码：%1$s，账簿类型编码：%2$s，对应的账簿信息", "AcctFloatQueryServiceImpl_3",
                    "fi-gl-mservice", new Object[0]), orgNumber, bookTypeNumber);
        }
        return "";
    }

    // 期间集合
    private String checkPeriod(Map<String, List<DynamicObject>> periodMap, String formulaKey) {
        // Fails if there are no periods at all, none for this formula, or any period that did not
        // resolve to an object. The queries take the first and last elements as the begin and end
        // period ids.
        if (periodMap.isEmpty() || CollectionUtils.isEmpty(periodMap.get(formulaKey)) || periodMap.get(formulaKey).stream().anyMatch(Objects::isNull)) {
            return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "AcctFloatQueryServiceImpl_7",
                    "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    // 检查科目是否为空
    private String checkAccount(Map<String, DynamicObject> accountNumberToDynMap) {
        // Mutates the formula's map: numbers without a loaded account are dropped, and the formula
        // fails only if none remain.
        accountNumberToDynMap.entrySet().removeIf(accountNumberToDynEntry -> accountNumberToDynEntry.getValue() == null);
        if (accountNumberToDynMap.isEmpty()) {
            return ResManager.loadKDString("公式设置的科目不存在，请检查公式", "AcctFloatQueryServiceImpl_9",
                    "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * Every assist named by values, ranges or the all-value set must be found in the context.
     * Later steps, such as dealLeafAcctNumbers and sumBalanceByAssist, dereference these lookups
     * directly.
     */
    private String checkAssist(AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap) {
        // 检测核算维度
        Set<String> allAssistNumber = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
        allAssistNumber.addAll(formula.getAssistToRangeValueMap().keySet());
        allAssistNumber.addAll(formula.getAllValueAssistNumberSet());
        for (String assistNumber : allAssistNumber) {
            if (assistMap.get(assistNumber) == null) {
                return String.format(ResManager.loadKDString("无法解析编码为：%s的核算维度，请检查公式", "AcctFloatQueryServiceImpl_10",
                        "fi-gl-mservice", new Object[0]), assistNumber);
            }
        }
        return "";
    }

    //重分类科目处理处理,并根据公式指定的核算维度赋值
    //acctToReClassAcctIdsMap：重分类-实际科目的map集合(注：key：指定的科目，value：实际科目的id集合)
    //acctToAssistStyleMap：重分类-核算维度类型的map集合(注key:科目id，value：1为科目类型  2为核算维度值类型 3为核算维度类型)
    private void acctReClassDeal(int reClassType, Set<Long> accountIdSet, Map<Long, Integer> acctToAssistStyleMap,
                                 Map<Long, Set<Long>> acctToReClassAcctIdsMap, AcctFloatContext ctx, Set<String> assistNumberSet) {
        // Each case fills both maps for every formula account: which actual accounts stand for it,
        // and which style reClassAmount applies to their rows. The three inputs are whether
        // explicit assist values are selected and whether the account itself carries flex fields.
        // An unknown reClassType leaves both maps empty.
        Map<Long, Set<Long>> directChildAccountMap = ctx.getDirectChildAccountMap();
        Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
        Map<Long, Set<String>> accountToAssistMap = ctx.getAccountIdToFlexFieldMap();
        // True as soon as any assist has an explicit value list; ranges and all-value assists do
        // not count.
        boolean isSelectAssist = !assistNumberSet.isEmpty();//是否选择核算维度
        switch (reClassType) {
            // Type 1: with selected values the account stands for itself, with style 2. An account
            // without flex fields maps to its direct children with style 1, and an account with
            // flex fields maps to all of its detailed accounts with style 3.
            case 1:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        // A direct-children lookup may return null when the account has no entry;
                        // that null is stored unchanged.
                        Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Type 2 always uses all detailed accounts. The style is 2 when values are selected
            // and 3 otherwise, whether or not the account has flex fields.
            case 2:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    } else {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Type 3 always uses the direct children. The style is 2 with selected values, 1 for
            // an account without flex fields, and 3 for an account with them.
            case 3:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    //获取直接下级科目，用于重分类
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Type 4 always uses all detailed accounts. The style is 2 with selected values and 1
            // otherwise, so flex fields on the account make no difference.
            case 4:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                    acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            // Type 5 is like type 4 but uses the direct children: style 2 with selected values,
            // and 1 otherwise.
            case 5:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            // Type 6: with selected values it uses all detailed accounts with style 2. Otherwise
            // the account stands for itself with style 1.
            case 6:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    //处理后的科目是否含有核算维度
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> accountToAssistMap, long accountId) {
        // An account counts as carrying assist dimensions only if the context holds a non-empty
        // flex field set for it. A missing entry and an empty set both give false.
        boolean isContainAssist = true;
        Set<String> flexFields = accountToAssistMap.get(accountId);
        if (flexFields == null || flexFields.isEmpty()) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * Fetches balances with the assist filters pushed into the query itself. A cloned balance
     * entity gets assgrp_<flexfield> properties, and setAssistFilter adds conditions on those
     * paths. The selector also gets one assval column per assist, aliased by its flex field.
     */
    private DataSet queryBalanceByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula,
                                      Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // 是否使用本位币
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        // The original currency is used only when a currency number is given and resolves to an
        // id. An unknown number falls back to base currency without an error.
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        Set<String> sumFields = new HashSet<>();
        Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();
        if (!isBaseCurrency) {
            // 如果使用原币，获取取数类型对应的取数字段
            fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
        }
        String fetchType = formula.getFetchType();
        List<String> fieldList = fetchjtypeFieldMap.get(fetchType);
        if (fieldList != null) {
            sumFields.addAll(fieldList);
        }
        // Reclassification fetch types select the assgrp column and also filter all-value assists,
        // so rows can later be split by assist value.
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);
        //账簿筛选条件
        Long[] orgIds = new Long[]{ctx.getOrgNumberToIdMap().get(formula.getOrgNumber())};
        DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
        // Safe to read without a null check because checkAccountBook already rejected formulas
        // without a book.
        long bookTypeId = accountBookInfo.getLong("bookstype.id");
        Long accountTableId = ctx.getAccountTableIdMap().get(formula.getFormulaKey());
        List<DynamicObject> periodDyns = ctx.getPeriodMap().get(formula.getFormulaKey());
        // 期间已校验过不为空
        long beginPeriodId = periodDyns.get(0).getLong("id");
        long endPeriodId = periodDyns.get(periodDyns.size() - 1).getLong("id");
        Set<String> allAssistNumberSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
        allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
        //如果重分类，全部值的核算维度也需要进行过滤
        if (isReClass) {
            allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        }
        QueryParam param = buildGetBalanceParamByORM(ctx, formula, acctToReClassAcctIdsMap, isReClass, allAssistNumberSet);
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        StringBuilder assgrpStr = new StringBuilder();
        // Each assist adds ", assgrp_X.assval X" for flex field X. The value id then appears in
        // the result under the flex field name, which is the column buildAssistValueKeys reads.
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                assgrpStr.append(","); //分隔
                assgrpStr.append(" assgrp_");
                assgrpStr.append(assistDyn.getString("flexfield"));
                assgrpStr.append(".assval ");
                assgrpStr.append(assistDyn.getString("flexfield"));
            }
        }
        selector += assgrpStr.toString();
        if (DebugTrace.enable()) {
            log.info("AcctFloatQueryServiceImpl_queryBalanceByORM getBalance param：selector=" + selector + " ,orgIds="
                    + Arrays.toString(orgIds) + " ,accountTableId=" + accountTableId + " ,beginPeriodId=" + beginPeriodId + " ,endPeriodId=" + endPeriodId + " ,param=" + param);
        }
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        // The query's account filter comes from dealLeafAcctNumbers. This second filter keeps only
        // rows whose account number is one of the resolved actual accounts.
        balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        return balance;
    }

    /**
     * 查询科目期间的余额，关联核算维度后按科目和核算维度过滤
     *
     * @return balance视图
     */
    private DataSet queryBalanceJoinAssist(AcctFloatContext ctx, AcctFloatQueryFormula formula,
                                           Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // 是否使用本位币
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        // Same currency and field selection as queryBalanceByORM. Here the query filters only by
        // account and common assist, and assist values are applied afterwards in memory.
        Set<String> sumFields = new HashSet<>();
        Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();
        if (!isBaseCurrency) {
            // 如果使用原币，获取取数类型对应的取数字段
            fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
        }
        String fetchType = formula.getFetchType();
        List<String> fieldList = fetchjtypeFieldMap.get(fetchType);
        if (fieldList != null) {
            sumFields.addAll(fieldList);
        }
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);
        //账簿筛选条件
        Long[] orgIds = new Long[]{ctx.getOrgNumberToIdMap().get(formula.getOrgNumber())};
        DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
        long bookTypeId = accountBookInfo.getLong("bookstype.id");
        Long accountTableId = ctx.getAccountTableIdMap().get(formula.getFormulaKey());
        List<DynamicObject> periodDyns = ctx.getPeriodMap().get(formula.getFormulaKey());
        // 期间已校验过不为空
        long beginPeriodId = periodDyns.get(0).getLong("id");
        long endPeriodId = periodDyns.get(periodDyns.size() - 1).getLong("id");
        QueryParam param = buildGetBalanceParam(ctx, formula, acctToReClassAcctIdsMap);
        if (DebugTrace.enable()) {
            log.info("AcctFloatQueryServiceImpl_queryBalance getBalance param：selector=" + selector + " ,orgIds="
                    + Arrays.toString(orgIds) + " ,accountTableId=" + accountTableId + " ,beginPeriodId=" + beginPeriodId + " ,endPeriodId=" + endPeriodId + " ,param=" + param);
        }
        // The order matters. Assist columns must be joined onto the rows before
        // filterBalanceByAssist can test them for null. The account filter works on the
        // account-number column that buildSelectFields aliases as "account".
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        balance = balanceJoinAssist(balance, ctx, formula, isReClass, sumFields);
        balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        balance = filterBalanceByAssist(balance, formula, ctx.getAssistMap());
        return balance;
    }

    //核算维度取交集
    //选中：所有辅助属性都有核算项 or 值域 or 浮动范围
    private DataSet filterBalanceByAssist(DataSet balance, AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap) {
        // The assists considered are all-value, range and explicit-value ones. Each must have a
        // non-null column after the left joins. A row whose hg had no matching assist value gets
        // null there and is dropped, so the joins act as an intersection.
        Set<String> allAssistNumberSet = new HashSet<>(8);
        allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
        allAssistNumberSet.addAll(formula.getAssistToValueNumberMap().keySet());
        if (!allAssistNumberSet.isEmpty()) {
            StringBuilder assistFilter = new StringBuilder();
            for (String assistNumber : allAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    assistFilter.append(flexField).append(" != null and ");
                }
            }
            if (assistFilter.length() > 0) {
                // Removes the trailing "and " (4 characters). For example, "X != null and Y !=
                // null and " becomes "X != null and Y != null ".
                assistFilter.delete(assistFilter.length() - 4, assistFilter.length());
            }
            return balance.filter(assistFilter.toString());
        }
        return balance;
    }

    // 构建查询字段
    private String buildSelectFields(AcctFloatQueryFormula formula, boolean isBaseCurrency, Set<String> sumFields, boolean isReClass) {
        // The fields go into a HashSet, so duplicates collapse and their order is unspecified.
        // Set.toString gives "[a, b]", and trimming the brackets leaves "a, b" as the selector,
        // for example "org, account.number account".
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        if (!isBaseCurrency) {
            balFields.add("currency");
        }
        balFields.add("account.number account");
        //科目重分类需要加核算项，便于分组计算
        if (isReClass || formula.getAssistToValueNumberMap().size() > 0) {
            balFields.add("assgrp hg");
        }
        // 取数字段
        balFields.addAll(sumFields);
        //公共维度
        Set<String> comAssistFieldSet = formula.getComAssistToValNumMap().keySet();
        if (CollectionUtils.isNotEmpty(comAssistFieldSet)) {
            balFields.addAll(comAssistFieldSet);
        }
        String selFields = balFields.toString();
        //去掉set字符串的左右括号
        selFields = selFields.substring(1, selFields.length() - 1);
        return selFields;
    }

    /**
     * 构建查询用的param，新建含核算维度属性的余额实体
     * 1.公共维度按值过滤
     * 2.核算维度按值或值域过滤
     */
    private QueryParam buildGetBalanceParamByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula,
                                                 Map<Long, Set<Long>> acctToReClassAcctIdsMap, boolean isReClass, Set<String> allAssistNumberSet) {
        // Like buildGetBalanceParam, it sets the account filter, currency, and subtract-PL flag
        // from the fetch type. It also swaps in a balance entity type that has assgrp_ properties
        // and adds the assist value and range conditions as custom filters.
        QueryParam queryParam = new QueryParam();
        queryParam.setSpecialAccount(false);
        // 取数类型是否扣减损益
        String fetchType = formula.getFetchType();
        boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
        queryParam.setSubstractPL(isSubPL);
        Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
        if (!accountNumberSet.isEmpty()) {
            //考虑科目重分类问题，需要实际的科目编码
            Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula.getAssistToValueNumberMap().keySet(), ctx.getAssistMap(), formula.getAccountNumberToDynMap(),
                    acctToReClassAcctIdsMap, ctx.getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(), ctx.getAllDetailedAccountMap());
            // Balances of non-leaf accounts are allowed too, because reclassification may name
            // parent or directly subordinate accounts.
            queryParam.setOnlyLeafAcctBal(false);
            queryParam.setAccountFilter(new QFilter("number", "in", allAccountNumberSet));
        }
        // 是否使用本位币
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        if (!isBaseCurrency) {
            queryParam.setCurrencyIds(new Long[]{ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
        }
        //获取含核算维度属性的余额实体
        MainEntityType balanceMainEntityType = getBalMainEntityType(allAssistNumberSet, ctx.getAssistMap());
        if (balanceMainEntityType != null) {
            queryParam.setBalEntityType(balanceMainEntityType);
        }
        // 设置核算维度过滤
        List<QFilter> customFilters = queryParam.getCustomFilter() == null ? new ArrayList<>() : queryParam.getCustomFilter();
        setAssistFilter(formula.getOrgNumber(), customFilters, formula.getAssistToValueNumberMap(), formula.getAssistToRangeValueMap(),
                formula.getAllValueAssistNumberSet(), ctx.getAssistMap(), ctx.getAssistValueNumberToIdTable(), ctx.getAssistRangeValToIdTable(), isReClass);
        queryParam.setCustomFilter(customFilters);
        // 设置公共维度过滤
        List<QFilter> comAssistFilterList = getComAssistFilters(formula, ctx);
        // The common-assist filters go into the same list that was just set, so all conditions
        // apply together.
        queryParam.getCustomFilter().addAll(comAssistFilterList);
        return queryParam;
    }

    private DataSet filterBalanceByAcctNumber(DataSet balance, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        //考虑科目重分类问题，需要实际的科目编码
        Set<String> accountNumberSet = getAccountNumber(acctToReClassAcctIdsMap, accountIdToNumberMap);
        if (!accountNumberSet.isEmpty()) {
            StringBuilder accountNumberFilter = new StringBuilder();
            accountNumberFilter.append("account in (");
            accountNumberSet.forEach(number -> accountNumberFilter.append("\"").append(number).append("\"").append(","));
            if (accountNumberFilter.length() > 0) {
                // Drops the last comma and closes the list. The length check always holds here,
                // because the prefix alone is non-empty.
                accountNumberFilter.delete(accountNumberFilter.length() - 1, accountNumberFilter.length()).append(")");
            }
            return balance.filter(accountNumberFilter.toString());
        }
        return balance;
    }

    /**
     * 构建查询用的param，在视图过滤
     * 1.公共维度按值过滤
     * 2.其他核算项在后期进行过滤
     */
    private QueryParam buildGetBalanceParam(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // Only the account, currency, subtract-PL and common-assist conditions go into the query.
        // Assist values and ranges are applied later by balanceJoinAssist and
        // filterBalanceByAssist.
        QueryParam queryParam = new QueryParam();
        queryParam.setSpecialAccount(false);
        // 取数类型是否扣减损益
        String fetchType = formula.getFetchType();
        boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
        queryParam.setSubstractPL(isSubPL);
        Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
        if (!accountNumberSet.isEmpty()) {
            //考虑科目重分类问题，需要实际的科目编码
            Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula.getAssistToValueNumberMap().keySet(), ctx.getAssistMap(), formula.getAccountNumberToDynMap(),
                    acctToReClassAcctIdsMap, ctx.getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(), ctx.getAllDetailedAccountMap());
            queryParam.setOnlyLeafAcctBal(false);
            queryParam.setAccountFilter(new QFilter("number", "in", allAccountNumberSet));
        }
        // 是否使用本位币
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        if (!isBaseCurrency) {
            queryParam.setCurrencyIds(new Long[]{ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
        }
        // 设置公共维度过滤
        List<QFilter> comAssistFilterList = getComAssistFilters(formula, ctx);
        // The parameter may or may not start with a filter list, so the common-assist filters are
        // either set as the list or appended to it.
        if (queryParam.getCustomFilter() == null) {
            queryParam.setCustomFilter(comAssistFilterList);
        } else {
            queryParam.getCustomFilter().addAll(comAssistFilterList);
        }
        return queryParam;
    }

    // 根据核算维度构建余额实体的核算维度属性
    //复制一份避免影响原来的实体
    private MainEntityType getBalMainEntityType(Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
        // The gl_balance metadata from the cache is cloned before properties are added. A failed
        // clone is wrapped in a BOSException.
        try {
            MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();
            registerProperty(balEntity, allAssistNumberSet, assistMap);
            return balEntity;
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    private void registerProperty(MainEntityType balEntity, Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
        // For each known assist, a base-data property named assgrp_<flexfield> is added with alias
        // fassgrpid. Its id is aliased fid on a cloned assist type. The filter paths
        // assgrp_X.asstype and assgrp_X.assval in setAssistFilter rely on these names.
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            // 核算维度不存在时跳过
            if (assistDyn == null) {
                continue;
            }
            String valueSource = assistDyn.getString("valuesource");
            String flexField = assistDyn.getString("flexfield");
            DynamicObjectType type = getFlexDataType(valueSource);
            BasedataProp prop = new BasedataProp();
            prop.setAlias("fassgrpid");
            prop.setName("assgrp_" + flexField);
            prop.setComplexType(type);
            ((LongProp) type.getProperties().get("id")).setAlias("fid");
            balEntity.addProperty(prop);
        }
    }

    private DynamicObjectType getFlexDataType(String valueSource) {
        String tableName;
        // Assists without a value source use the gl_assist_txt entity, and those with one use
        // gl_assist_bd. The type is cloned so that setting the id alias does not change the cached
        // metadata.
        if (StringUtils.isBlank(valueSource)) {
            tableName = "gl_assist_txt";
        } else {
            tableName = "gl_assist_bd";
        }
        try {
            return (DynamicObjectType) EntityMetadataCache.getDataEntityType(tableName).clone();
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    //根据核算维度按值或值域过滤(如果重分类，全部值的核算维度也过滤)
    private void setAssistFilter(String orgNumber, List<QFilter> customFilters, Map<String, List<String>> assistToValueNumberMap, Map<String, List<String>> assistToRangeValueMap,
                                 Set<String> allValueAssistNumberSet, Map<String, DynamicObject> assistMap, Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable,
                                 Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable, boolean isReClass) {
        String assgrpPrefix = "assgrp_";
        // Each value number is turned into its ids through the (org, assist) cell of the table. A
        // value with no ids adds 0 instead, so any non-empty value list always yields a non-empty
        // set and gets the asstype and assval conditions. The left-join branch is reached only for
        // an empty list.
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> assistValueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
                for (String assistValueNumber : assistValueNumberList) {
                    Set<Object> assistValueId = assistValueNumberToIdTable.get(orgNumber, assistNumber).get(assistValueNumber);
                    //找不到值时加入0
                    if (CollectionUtils.isNotEmpty(assistValueId)) {
                        assistValueIdSet.addAll(assistValueId);
                    } else {
                        assistValueIdSet.add(0);
                    }
                }
                //含有浮动值
                if (!assistValueIdSet.isEmpty()) {
                    // Two conditions per assist: the assist group row must be of this flex field,
                    // and its value must be one of the collected ids.
                    QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", assistValueIdSet);
                    customFilters.add(fflex);
                    customFilters.add(fvalue);
                } else {
                    //左连接核算维度
                    customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
                            new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
                }
            }
        }

        // Range values follow the same pattern as explicit values, using the range-to-id table. An
        // unresolved range adds 0, so the in-condition is still added.
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
                for (String rangeValue : rangeValueList) {
                    Set<Object> rangeValueIdSet = assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue);
                    //找不到值时加入0
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValueIdSet.addAll(rangeValueIdSet);
                    } else {
                        allRangeValueIdSet.add(0);
                    }
                }
                if (!allRangeValueIdSet.isEmpty()) {
                    QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", allRangeValueIdSet);
                    customFilters.add(fflex);
                    customFilters.add(fvalue);
                } else {
                    //左连接核算维度
                    customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
                            new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
                }
            }
        }
        //重分类时过滤全部值的核算维度
        if (isReClass) {
            // For all-value assists during reclassification, value type "3" replaces the asstype
            // condition with assval != null, and the second condition stays null. Any other value
            // type keeps the asstype condition and adds assval != 0. Both entries are appended as
            // they stand.
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    String valueType = assistDyn.getString("valuetype");
                    QFilter flexFilter = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter valueFilter = null;
                    if ("3".equals(valueType)) {
                        flexFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", null);
                    } else {
                        valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", 0L);
                    }
                    customFilters.add(flexFilter);
                    customFilters.add(valueFilter);
                }
            }
        }
    }

    /**
     * Joins one column set per selected flex field onto the balance rows, then merges rows when
     * reclassifying. A flex field whose hg dataset is null gets an all-null column, so
     * filterBalanceByAssist later drops every row for that formula.
     */
    private DataSet balanceJoinAssist(DataSet balance, AcctFloatContext ctx, AcctFloatQueryFormula formula,
                                      boolean isReClass, Set<String> sumFiledSet) {
        //选中核算维度只处理对应的核算项
        Map<String, DataSet> flexFieldToHgMap = getHgByFlexField(ctx, formula);
        //已关联的核算维度
        Set<String> flexFields = new HashSet<>();
        //每个核算维度，分别关联到余额
        for (Map.Entry<String, DataSet> flexFieldToHgEntry : flexFieldToHgMap.entrySet()) {
            String flexField = flexFieldToHgEntry.getKey();
            DataSet assistDataSet = flexFieldToHgEntry.getValue();
            if (assistDataSet != null) {
                // Works on a copy, so the dataset held in the map is not consumed by this join.
                assistDataSet = assistDataSet.copy();
                List<String> balFields = GLUtil.getDataSetCols(balance);
                flexFields.add(flexField);
                // 使用LEFT JOIN
                List<String> assistList = GLUtil.getDataSetCols(assistDataSet);
                // hg is removed from the assist-side columns, so the joined result keeps only the
                // balance's own hg column.
                assistList.remove("hg");
                balance = balance.join(assistDataSet, JoinType.LEFT).on("hg", "hg")
                        .select(balFields.toArray(new String[0]), assistList.toArray(new String[0])).finish();
            } else {
                //无此核算项的情况下，视为null
                balance = balance.addNullField(flexField);
            }
        }
        // 重分类需要合并，按除取数字段和hg外的字段分组
        if (isReClass && !flexFields.isEmpty()) {
            List<String> balFields = GLUtil.getDataSetCols(balance);
            balFields.removeAll(sumFiledSet);
            balFields.remove("hg");
            GroupbyDataSet gDataSet = balance.groupBy(balFields.toArray(new String[0]));
            //汇总取数字段
            for (String sumField : sumFiledSet) {
                gDataSet.sum(sumField);
            }
            balance = gDataSet.finish();
        }
        return balance;
    }


    /**
     * 获取选中的各核算维度与hg的对应数据集
     *
     * @param ctx
     * @param formula
     * @return
     */
    private Map<String, DataSet> getHgByFlexField(AcctFloatContext ctx, AcctFloatQueryFormula formula) {
        // Builds one hg dataset per flex field, filtered to the chosen value ids. Explicit values
        // come first, then ranges, then all-value assists. Later entries overwrite earlier ones
        // for the same flex field, so an all-value assist ends up unfiltered even if values were
        // also given for it.
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
        Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();
        Map<String, DataSet> allFlexFieldToHgMap = ctx.getFlexFieldToHgMap();
        Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);
        String orgNumber = formula.getOrgNumber();
        // 选中核算维度进行过滤
        Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> valueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            // Assists with empty value lists are skipped here. Unlike setAssistFilter, values with
            // no ids are skipped rather than mapped to 0.
            if (assistDyn != null && CollectionUtils.isNotEmpty(valueNumberList)) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
                for (String valueNumber : valueNumberList) {
                    if (assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber) == null) {
                        continue;
                    }
                    assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
                }
                DataSet dataSet = allFlexFieldToHgMap.get(flexField);
                if (dataSet != null) {
                    DataSet copyDataSet = dataSet.copy();
                    //核算项按值过滤
                    Map<String, Object> flexValsMap = new HashMap<>(8);
                    flexValsMap.put("var1", assistValueIdSet);
                    // The filter "X in var1" binds var1 to the id set. An empty set leaves the
                    // copy with no rows, so the left join gives nulls and the rows are later
                    // filtered out.
                    flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
                } else {
                    // A flex field with no hg dataset in the context is recorded as null, which
                    // balanceJoinAssist turns into an all-null column.
                    flexFieldToHgMap.put(flexField, null);
                }
            }
        }

        // 核算维度值域进行过滤
        Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null && CollectionUtils.isNotEmpty(rangeValueList)) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> rangeValueIdSet = new HashSet<>(rangeValueList.size());
                for (String rangeValue : rangeValueList) {
                    if (assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue) == null) {
                        continue;
                    }
                    rangeValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
                }
                DataSet dataSet = allFlexFieldToHgMap.get(flexField);
                if (dataSet != null) {
                    DataSet copyDataSet = dataSet.copy();
                    //核算项按值域过滤
                    Map<String, Object> flexValsMap = new HashMap<>(8);
                    flexValsMap.put("var1", rangeValueIdSet);
                    flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
                } else {
                    flexFieldToHgMap.put(flexField, null);
                }
            }
        }
        //全部值的核算维度不过滤
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
        for (String assistNumber : allValueAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                DataSet dataSet = allFlexFieldToHgMap.get(flexField);
                DataSet copyDataSet = null;
                if (dataSet != null) {
                    copyDataSet = dataSet.copy();
                }
                flexFieldToHgMap.put(flexField, copyDataSet);
            }
        }
        return flexFieldToHgMap;
    }

    //获取科目重分类和核算维度值下的真实科目，用于过滤视图余额
    private Set<String> dealLeafAcctNumbers(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap, Map<String,
            DynamicObject> accountNumberMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Set<String>> accountIdToFlexFieldMap, Map<Long, String> accountIdToNumberMap,
                                            Map<Long, Set<Long>> detailAccountIdMap) {
        // Without selected assist values, the formula's own account numbers are returned as the
        // live key set of its map. With them, each formula account is expanded through its
        // reclassified ids and then to all of their detailed accounts. Only accounts that carry
        // every selected flex field are kept, and their numbers are returned.
        if (!assistNumberSet.isEmpty()) {
            Set<String> flexFieldSet = new HashSet<>(assistNumberSet.size());
            for (String assistNumber : assistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                String flexField = assistDyn.getString("flexfield");
                flexFieldSet.add(flexField);
            }
            //获取科目值，存在重分类的子科目
            Set<Long> allReClassAccountIdSet = new HashSet<>(8);
            for (Map.Entry<String, DynamicObject> accountEntry : accountNumberMap.entrySet()) {
                DynamicObject accountDyn = accountEntry.getValue();
                if (accountDyn != null) {
                    Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountDyn.getLong("id"));
                    allReClassAccountIdSet.addAll(reClassAccountIdSet);
                }
            }
            //获取明细科目
            Set<Long> allDetailAccountIdSet = new HashSet<>(8);
            for (Long reClassAccountId : allReClassAccountIdSet) {
                allDetailAccountIdSet.addAll(detailAccountIdMap.get(reClassAccountId));
            }
            //核算维度核算项选中的话，重分类后的科目需要过滤
            Set<Long> detailAccountIdSet = new HashSet<>(allDetailAccountIdSet.size());
            for (Long detailAccountId : allDetailAccountIdSet) {
                Set<String> accountToFlexFieldSet = accountIdToFlexFieldMap.get(detailAccountId);
                //只保留含全部选中核算维度的科目
                if (accountToFlexFieldSet != null && accountToFlexFieldSet.containsAll(flexFieldSet)) {
                    detailAccountIdSet.add(detailAccountId);
                }
            }

            Set<String> accountNumberSet = new HashSet<>(detailAccountIdSet.size());
            for (Long accountId : detailAccountIdSet) {
                accountNumberSet.add(accountIdToNumberMap.get(accountId));
            }
            return accountNumberSet;
        }
        return accountNumberMap.keySet();
    }

    private Set<String> getAccountNumber(Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        Set<String> accountNumberSet = new HashSet<>(8);
        // Flattens every formula account's actual ids into one set of numbers, so an account
        // shared by several formula accounts appears once.
        for (Set<Long> accountSet : acctToReClassAcctIdsMap.values()) {
            accountSet.forEach(id -> accountNumberSet.add(accountIdToNumberMap.get(id)));
        }
        return accountNumberSet;
    }

    // 取数类型对应的余额字段索引
    private Object[] getBalanceFieldIndex(AcctFloatQueryFormula formula, Map<String, Long> currencyNumberToIdMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && currencyNumberToIdMap.get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        // The lookup key is the fetch type plus "_L" in base currency, or the bare fetch type in
        // original currency. If that is missing and the type starts with L or l, the first letter
        // is dropped and "_L" is appended. For example, "LX" in original currency tries "LX", then
        // "X_L".
        String _L = "";
        if (isBaseCurrency) {
            _L = "_L";
        }
        String fetchType = formula.getFetchType();
        Object[] balanceFieldIndex = (Object[]) BCMBalanceIndexParam.getFetchTypeIndex().get(fetchType + _L);
        if (balanceFieldIndex == null && "L".equalsIgnoreCase(fetchType.substring(0, 1))) {
            String lfetchType = fetchType.substring(1);
            balanceFieldIndex = (Object[]) BCMBalanceIndexParam.getFetchTypeIndex().get(lfetchType + "_L");
        }
        //取数类型不支持时记录错误
        if (balanceFieldIndex == null && StringUtils.isBlank(formula.getErrorMsg())) {
            formula.setErrorMsg(String.format(ResManager.loadKDString("%s取数类型不支持", "FormulaParam_0",
                    "fi-gl-mservice", new Object[0]), fetchType));
        }
        return balanceFieldIndex;
    }

    // 根据核算维度类型计算余额
    private void sumBalanceByAssist(DataSet balance, AcctFloatQueryFormula formula,
                                    Map<String, DynamicObject> assistMap, Object[] balanceFieldIndex,
                                    Map<String, Map<Object, Set<String>>> assistValIdToNumMap,
                                    Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                    Map<Long, String> accountIdToNumberMap, Map<Long, Set<Long>> allDetailedAccountMap) {
        long startTime = System.currentTimeMillis();
        List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
        // Non-reclassification fetch types add row amounts straight into the formula's result map.
        // Reclassification first collects the flex fields of every assist the formula names, then
        // routes each row by its account's assist style.
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType());
        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        if (!isReClass) {
            sumBalanceNoReClass(balance, resultMap, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap);
        } else {
            //涉及到重分类的，需要按科目处理过滤
            Set<String> allAssistNunSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
            allAssistNunSet.addAll(formula.getAssistToRangeValueMap().keySet());
            allAssistNunSet.addAll(formula.getAllValueAssistNumberSet());
            Set<String> allFlexFiledSet = new HashSet<>(8);
            for (String assistNumber : allAssistNunSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                // Dereferenced without a null check; checkAssist has already rejected formulas
                // with unknown assists.
                allFlexFiledSet.add(assistDyn.getString("flexfield"));
            }
            //重分类金额运算
            sumBalanceReClass(balance, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap,
                    formula, acctToAssistStyleMap, acctToReClassAcctIdsMap, accountIdToNumberMap, allFlexFiledSet);
        }
        long endTime = System.currentTimeMillis();
        log.info("sum balance cost time：" + (endTime - startTime));
    }

    // 无科目重分类，每个核算维度组合结果的取数
    private void sumBalanceNoReClass(DataSet balance, Map<Map<String, Object>, BigDecimal> resultMap, List<String> floatAssistNumberList, Object[] balanceFieldIndex, Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
        long startTime = System.currentTimeMillis();
        long executeTime = 0;
        // Each row can count toward several keys. If its value id maps to two value numbers, the
        // same amount is added to both combinations. executeTime counts these additions, not
        // elapsed time.
        for (Row row : balance) {
            Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                BigDecimal amount = resultMap.computeIfAbsent(assistValueKey, key -> new BigDecimal("0"));
                amount = amount.add(amtRow);
                resultMap.put(assistValueKey, amount);
                executeTime++;
            }
        }
        long endTime = System.currentTimeMillis();
        log.info("sum balance by no reclass execute time：" + executeTime);
        log.info("sum balance by no reclass cost time：" + (endTime - startTime));
    }

    //每行记录可能取出多个核算维度
    private void sumBalanceReClass(DataSet balance, List<String> floatAssistNumberList, Object[] balanceFieldIndex,
                                   Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap,
                                   AcctFloatQueryFormula formula, Map<Long, Integer> acctToAssistStyleMap,
                                   Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap, Set<String> allFlexField) {
        long startTime = System.currentTimeMillis();
        // Built once per formula: each actual account number maps to the style of the formula
        // account it came from. Rows carry the account number, not the id.
        Map<String, Integer> acctNumToAssistStyleMap = getAssistStyleMap(formula, acctToReClassAcctIdsMap, acctToAssistStyleMap, accountIdToNumberMap);

        long executeTime = 0;
        for (Row row : balance) {
            Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                // The per-account and per-bucket maps are created lazily on the formula for each
                // combination key. getAmountResult reads them back through the same keys.
                Map<String, BigDecimal> accountToAmountMap = formula.getCombinationToAmountByAccountMap().computeIfAbsent(assistValueKey,
                        key -> new HashMap<String, BigDecimal>(8));
                Map<Map<String, Object>, BigDecimal> assgrpToAmountMap = formula.getCombinationToAmountByAssgrpMap().computeIfAbsent(assistValueKey,
                        key -> new HashMap<Map<String, Object>, BigDecimal>(8));
                reClassAmount(assistValueKey, row, amtRow, acctNumToAssistStyleMap, accountToAmountMap, assgrpToAmountMap, formula, allFlexField);
                executeTime++;
            }
        }
        long endTime = System.currentTimeMillis();
        log.info("sum balance by reclass execute time：" + executeTime);
        log.info("sum balance by reclass cost time：" + (endTime - startTime));
    }

    private Set<Map<String, Object>> buildAssistValueKeys(List<String> floatAssistNumberList, Map<String, DynamicObject> assistMap,
                                                          Row row, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
        // For each floating assist, the row's value id in the flex field column is mapped back to
        // value numbers. If any floating assist has no mapping for the row's id, the row is
        // dropped by returning an empty set.
        Map<String, Set<Object>> combineAssistMap = new HashMap<>(8);
        for (String assistNumber : floatAssistNumberList) {
            String flexField = assistMap.get(assistNumber).getString("flexfield");
            Object assistValueId = row.get(flexField);
            Map<Object, Set<String>> valueIdToNumMap = assistValIdToNumMap.get(assistNumber);
            if (valueIdToNumMap != null && !valueIdToNumMap.isEmpty()) {
                Set<String> valueNumberSet = valueIdToNumMap.get(assistValueId);
                //科目未参与核算维度，不参与计算
                if (CollectionUtils.isNotEmpty(valueNumberSet)) {
                    combineAssistMap.put(assistNumber, new HashSet<>(valueNumberSet));
                } else {
                    return Collections.emptySet();
                }
            } else {
                return Collections.emptySet();
            }
        }
        Set<Map<String, Object>> assistCombinationSet = new HashSet<>(8);
        // Each parameter map that AssistCombination.parts passes to the callback is stored as a
        // combination key. The HashSet keeps equal maps only once.
        AssistCombination.parts(combineAssistMap, new IBiz() {
            @Override
            public void deal(Map<String, Object> params) {
                assistCombinationSet.add(params);
            }
        });
        return assistCombinationSet;
    }

    private Map<String, Integer> getAssistStyleMap(AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                                   Map<Long, Integer> acctToAssistStyleMap, Map<Long, String> accountIdToNumberMap) {
        Map<String, Integer> acctNumToAssistStyleMap = new HashMap<>(8);
        // If two formula accounts resolve to the same actual account number, the one iterated
        // later sets its style. Formula accounts with an empty actual-account set are skipped.
        for (Map.Entry<String, DynamicObject> accountEntry : formula.getAccountNumberToDynMap().entrySet()) {
            DynamicObject accountDyn = accountEntry.getValue();
            if (accountDyn != null) {
                long accountId = accountDyn.getLong("id");
                Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountId);
                Integer assistStyle = acctToAssistStyleMap.get(accountId);
                if (reClassAccountIdSet.isEmpty()) {
                    continue;
                }
                reClassAccountIdSet.forEach(id -> acctNumToAssistStyleMap.put(accountIdToNumberMap.get(id), assistStyle));
            }
        }
        return acctNumToAssistStyleMap;
    }

    /**
     * @param assistCombinationMap       核算维度组合。项目，产品等
     * @param accountToAmountMap         科目重分类：指定的科目的金额
     * @param assgrpToAmountMap          科目重分类：核算项维度-用于过滤区间值需要的核算维度所对应值集合的金额
     * @param formula                    单个公式参数
     * @param acctNumToAssistStyleMap    科目-科目类型:key:科目编码,value:1:科目类型   2核算维度值类型  3核算维度类型
     */

    private void reClassAmount(Map<String, Object> assistCombinationMap, Row rowData, BigDecimal amtRow, Map<String, Integer> acctNumToAssistStyleMap,
                               Map<String, BigDecimal> accountToAmountMap, Map<Map<String, Object>, BigDecimal> assgrpToAmountMap, AcctFloatQueryFormula formula,
                               Collection<String> allFlexField) {

        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        // 待累加的结果
        BigDecimal resultAmount = resultMap.computeIfAbsent(assistCombinationMap, key -> new BigDecimal(0));
        // The "account" column holds the account number (selected as account.number account),
        // which is also the key of acctNumToAssistStyleMap.
        String accountId = rowData.getString("account");
        boolean contraAccount = formula.isContraAccount();
        int reClassType = formula.getReClassType();
        // When the fetch type is not in the fetchTypeD set, only positive amounts count; otherwise
        // only negative ones. Amounts in buckets are filtered by sign later, in reClassSum, after
        // netting.
        boolean isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(formula.getFetchType());
        int assistStyle = acctNumToAssistStyleMap.get(accountId);
        // For a contra account, nothing goes straight into the result. Style 1 nets per account
        // number. Style 2 nets per tuple of the row's assist values over all flex fields, and
        // style 3 nets per hg id. The sign test is applied to each netted bucket in reClassSum.
        if (contraAccount) {
            Map<String, Object> flexMap = new HashMap<>(8);
            //科目计算，汇总科目金额
            if (assistStyle == 1) {
                BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountId, x -> new BigDecimal("0"));
                amtAcct = amtAcct.add(amtRow);
                accountToAmountMap.put(accountId, amtAcct);
                //核算维度计算
            } else {
                //核算项选中具体的核算维度
                if (assistStyle == 2) {
                    for (String flexfield : allFlexField) {
                        Object value = rowData.get(flexfield);
                        flexMap.put(flexfield, value);
                    }
                    //核算项维度选中核算类型-合并成一个区间
                } else if (assistStyle == 3) {
                    String hgId = rowData.getString("hg");
                    // The bucket key is a one-entry map whose key is the hg id, so every assist
                    // group combination nets on its own.
                    flexMap.put(hgId, null);
                }
                BigDecimal bigDecimal = assgrpToAmountMap.computeIfAbsent(flexMap, x -> new BigDecimal("0"));
                bigDecimal = bigDecimal.add(amtRow);
                assgrpToAmountMap.put(flexMap, bigDecimal);
            }
        } else {
            //结果判定，累加
            if (assistStyle == 1) {
                BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountId, x -> new BigDecimal("0"));
                amtAcct = amtAcct.add(amtRow);
                accountToAmountMap.put(accountId, amtAcct);
                //按核算项维度判定
            } else if (assistStyle == 2) {
                if (reClassType == 4 || reClassType == 5) {
                    BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountId, x -> new BigDecimal("0"));
                    amtAcct = amtAcct.add(amtRow);
                    accountToAmountMap.put(accountId, amtAcct);
                } else {//直接计算
                    if (isJBal) {
                        if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
                            resultAmount = resultAmount.add(amtRow);
                        }
                    } else {
                        if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
                            resultAmount = resultAmount.add(amtRow);
                        }
                    }
                }
            } else if (assistStyle == 3) {
                if (isJBal) {
                    if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
                        resultAmount = resultAmount.add(amtRow);
                    }
                } else {
                    if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
                        resultAmount = resultAmount.add(amtRow);
                    }
                }
            }
        }
        // The key is always written back, even when nothing was added, so every combination seen
        // gets an entry in the result map.
        resultMap.put(assistCombinationMap, resultAmount);
    }

    //获取核算维度组合及其结果，以“|”分隔核算维度值编码
    public Map<String, BigDecimal> getAmountResult(AcctFloatQueryFormula formula) {
        // For each combination, the netted per-account and per-bucket amounts are added to its
        // direct result through reClassSum. The floating value numbers are then joined with "|" as
        // the output key, for example "01|X1" for two floating assists. Combinations that give the
        // same key are summed.
        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        Map<Map<String, Object>, Map<String, BigDecimal>> combinationToAmountByAccountMap = formula.getCombinationToAmountByAccountMap();
        Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> combinationToAmountByAssgrpMap = formula.getCombinationToAmountByAssgrpMap();
        Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());
        String balanceDc = getBalanceDc(formula);
        List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
        for (Map.Entry<Map<String, Object>, BigDecimal> resultEntry : resultMap.entrySet()) {
            Map<String, Object> assistCombinationMap = resultEntry.getKey();
            BigDecimal resultAmount = resultEntry.getValue();
            Map<String, BigDecimal> assgrpToAmountMap = combinationToAmountByAccountMap.get(assistCombinationMap);
            Map<Map<String, Object>, BigDecimal> leafAcctToAmtMap = combinationToAmountByAssgrpMap.get(assistCombinationMap);
            // A null result with both side maps empty makes the whole method return null, not just
            // skip this entry.
            if (resultAmount == null) {
                if (leafAcctToAmtMap.isEmpty() && assgrpToAmountMap.isEmpty()) {
                    return null;
                }
                resultAmount = new BigDecimal("0");
                resultEntry.setValue(resultAmount);
            }
            // Both side maps are only summed inside reClassSum, so their order in the call does
            // not change the result. For non-reclassification formulas both are absent, and only
            // the direction factor applies.
            resultAmount = reClassSum(leafAcctToAmtMap, assgrpToAmountMap, formula, resultAmount, balanceDc);
            // 拼接浮动核算维度值编码作为结果键
            StringBuilder assistKey = new StringBuilder();
            for (String assistNumber : floatAssistNumberList) {
                String assistValueNumber = (String) assistCombinationMap.get(assistNumber);
                assistKey.append(assistValueNumber);
                assistKey.append("|");
            }
            // Removes the last "|". This assumes at least one floating assist, which makes the
            // builder non-empty.
            assistKey.delete(assistKey.length() - 1, assistKey.length());
            assistToResultMap.put(assistKey.toString(), assistToResultMap.containsKey(assistKey.toString()) ? assistToResultMap.get(assistKey.toString()).add(resultAmount) : resultAmount);
        }
        return assistToResultMap;
    }

    //获取取数方向，方向相同取科目方向，不同返回"1"
    private String getBalanceDc(AcctFloatQueryFormula formula) {
        // The "dc" values of the formula's accounts are collected. If they all match, that value
        // is returned; if they differ, "1" is returned. reClassSum parses the result as a
        // BigDecimal multiplier, so "1" leaves the amount unchanged.
        Collection<DynamicObject> accounts = formula.getAccountNumberToDynMap().values();
        Set<String> balanceDcSet = new HashSet<>(8);
        for (DynamicObject account : accounts) {
            String balanceDc = account.getString("dc");
            balanceDcSet.add(balanceDc);
        }
        if (balanceDcSet.size() == 1) {
            return balanceDcSet.iterator().next();
        } else {
            return "1";
        }
    }

    //科目重分类金额计算
    private BigDecimal reClassSum(Map<Map<String, Object>, BigDecimal> leafAcctToAmtMap, Map<String, BigDecimal> assgrpToAmountMap,
                                  AcctFloatQueryFormula formula, BigDecimal resultAmount, String balanceDc) {
        String fetchType = formula.getFetchType();
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        boolean isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
        boolean isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);

        List<BigDecimal> amountList = new ArrayList<>(8);
        if (leafAcctToAmtMap != null) {
            amountList.addAll(leafAcctToAmtMap.values());
        }
        if (assgrpToAmountMap != null) {
            amountList.addAll(assgrpToAmountMap.values());
        }
        // Each netted bucket counts only if its sign matches the fetch type. For buckets 70 and
        // -20, a non-D fetch type adds 70. A D fetch type adds -20, and for reclassification that
        // sum is negated to 20.
        for (BigDecimal amount : amountList) {
            if (isJBal && amount.compareTo(BigDecimal.ZERO) > 0 || !isJBal && amount.compareTo(BigDecimal.ZERO) < 0) {
                resultAmount = resultAmount.add(amount);
            }
        }
        if (isReClass && !isJBal) {
            resultAmount = resultAmount.negate();
        }
        // For fetch types in the fetchType_y set, the result is multiplied by the common direction
        // from getBalanceDc.
        if (isBalDc) {
            resultAmount = resultAmount.multiply(new BigDecimal(balanceDc));
        }
        return resultAmount;
    }

    //获取公共维度过滤条件
    private List<QFilter> getComAssistFilters(AcctFloatQueryFormula formula, AcctFloatContext ctx) {
        // Each common assist key that has a value source for this formula becomes one "key in ids"
        // filter. Range-style value numbers are looked up in the range table and the others in the
        // dispersed table, both for (org, value source). The filter is added even when no ids were
        // found. Blank keys, missing value sources and empty value sets add no filter.
        List<QFilter> comAssistFilterList = new ArrayList<>(8);
        String formulaKey = formula.getFormulaKey();
        String orgNumber = formula.getOrgNumber();
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = ctx.getComAssistDispersedValIdTable();
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = ctx.getComAssistRangeValIdTable();
        Table<String, String, String> comAssistToValSourceTable = ctx.getComAssistToValSourceTable();
        for (Map.Entry<String, Set<String>> comAssistToValNumEntry : formula.getComAssistToValNumMap().entrySet()) {
            Set<Long> comAssistValIdSet = new HashSet<>(8);
            String comAssistKey = comAssistToValNumEntry.getKey();
            if (StringUtils.isNotBlank(comAssistKey)) {
                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                if (StringUtils.isNotBlank(valueSource)) {
                    Set<String> comAssistValueNumSet = comAssistToValNumEntry.getValue();
                    if (CollectionUtils.isNotEmpty(comAssistValueNumSet)) {
                        for (String comAssistNum : comAssistValueNumSet) {
                            if (AcctUtil.isRangeValueNumber(comAssistNum)) {
                                Map<String, Set<Long>> comAssistNumToIdMap = comAssistRangeValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                        comAssistValIdSet.addAll(valueIdSet);
                                    }
                                }
                            } else {
                                Map<String, Set<Long>> comAssistNumToIdMap = comAssistDispersedValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                        comAssistValIdSet.addAll(valueIdSet);
                                    }
                                }
                            }
                        }
                        comAssistFilterList.add(new QFilter(comAssistKey, "in", comAssistValIdSet));
                    }
                }
            }
        }
        return comAssistFilterList;
    }
}
