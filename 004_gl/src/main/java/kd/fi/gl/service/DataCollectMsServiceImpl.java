/*
 * Builds, for report formulas, the parameters that open the general-ledger report a formula's
 * value comes from, and also serves the formula definition and catalog JSON read from the
 * classpath. getLinkParam parses the formula JSON and hands "acctcf" formulas to
 * CashFolwItemServiceImplHelper. It handles "acct" formulas itself. It first groups every formula
 * by an "org,booktype,year,period" key (getBookStrSet). For each group, ReClassNumberIDParam
 * resolves numbers to ids, and the group's org, book type and account-table ids are written into
 * instance fields, which checkBook and getPeriodTypeId read afterwards. Each formula that matches
 * the group and passes validation becomes one serialized ReportShowParameter in "pageParam";
 * failures go to "error", keyed by the formula text that buildFormula rebuilds.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.io.IOUtils;

/**
 *
 * 重分类取数 ，链接取数
 *
 */
public class DataCollectMsServiceImpl implements DataCollectMsService {

    private static final Log log = LogFactory.getLog(DataCollectMsServiceImpl.class);
    private static final String FORMULA_NAME = "formulaName";
    private static final String FORMUALS_PARAM = "param";
    /**
     * Compared case-insensitively with the formulaName value to route a request to the cash-flow
     * helper instead of the account logic below.
     */
    private static final String FORMALA_ACCTCF = "acctcf";
    /**
     * These three fields hold the ids of the org/book group that getLinkParam is currently
     * walking, and are overwritten for each group. checkBook and getPeriodTypeId read them, so
     * they must be set before either is called. Because they are shared instance state, their
     * values depend on the last group processed.
     */
    private long acctOrgId;
    private long bookTypeId;
    private long acctTableId;
    /**
     * Fetch types that add a showqty=true filter item. They are compared after the fetch type is
     * upper-cased, so a formula may write them in any case.
     */
    private static final String[] SHOW_TY = {"QC", "QY", "QJF", "QDF", "QJL", "QDL"};

    /**
     * Reads two JSON resources through the context class loader and returns them together as one
     * JSON object. If either resource is absent or empty, the result is the serialization of an
     * empty map rather than a partial one.
     */
    @Override
    public String getFormulaDef() throws IOException {
        InputStream formula_def_list = null;
        String formula_def = "";
        InputStream formula_catalog_list = null;
        String formula_catalog = "";
        try {
            // A null stream means the resource is not on the classpath; formula_def then stays ""
            // and the map below stays empty.
            formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_list.json");
            if (formula_def_list != null) {
                formula_def = IOUtils.toString(formula_def_list);
            }
        } finally {
            // Closed in finally, so the stream is released even when IOUtils.toString throws; the
            // IOException still propagates to the caller.
            if (formula_def_list != null) {
                formula_def_list.close();
            }
        }
        try {
            formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_catalog_list.json");
            if (formula_catalog_list != null) {
                formula_catalog = IOUtils.toString(formula_catalog_list);
            }
        } finally {
            if (formula_catalog_list != null) {
                formula_catalog_list.close();
            }
        }
        Map<String, String> configMap = new HashMap<>();
        // Both texts are required; one without the other yields no keys at all.
        if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }
        String configStr = SerializationUtils.toJsonString(configMap);
        return configStr;
    }

    /**
     * Returns a JSON string {"pageParam":[...],"error":{...}} for acct formulas, the helper's own
     * string for acctcf formulas, and a bare localized message when the input is blank. Any
     * exception inside the try is caught and still returns the same JSON shape, holding the page
     * parameters and error messages collected up to that point.
     */
    @Override
    public String getLinkParam(String formula) {

        JSONObject resultJson = new JSONObject();
        long beforeTime = System.currentTimeMillis();
        log.info("总账重分类取数开始：" + beforeTime);
        log.info("总账重分类取数参数：" + formula);
        // This early return is plain text, not JSON, so callers must tolerate both forms.
        if (StringUtils.isBlank(formula)) {
            return ResManager.loadKDString("取数参数为空", "DataCollectMsServiceImpl_0", "fi-gl-mservice");
        }

        // Formula keys that were skipped. They are used only for the summary log line, and a key
        // can appear more than once because each formula is checked against every group.
        List<String> errorFormula = new ArrayList<>();
        // Keyed by the formula text from buildFormula, so the caller sees the error next to a
        // readable formula. The empty key is used only for the missing-main-book case.
        Map<String, String> errorMessageMap = new HashMap<>(8);
        //页面参数集合
        List<String> params = new ArrayList<>(8);

        try {
            // Removes every space from the whole JSON text, including spaces inside values, before
            // parsing and before ReClassParam reads it.
            formula = formula.replace(" ", "");

            //得到公式中的项目（acct或acctcf）
            Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(formula, Map.class);
            // A missing formulaName makes toString throw, and the catch block then returns the
            // empty pageParam/error JSON.
            if ("ACCT".equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                //重分类公式的实体对象
                ReClassParam reClassParam = new ReClassParam(formula);

                // 打印FORMULA参数
                printLog(reClassParam);

                //重分类系统参数 组织
                String comOrgNumber = reClassParam.getOrgNumber();
                // The query is not filtered by org: it returns every book type flagged as a main
                // book, and the first key of the HashMap is used. With several such types, hash
                // order decides which one is used.
                Map<String, Long> mainBookTypeMap = getMainBookType();
                String mainBookTypeNumber = "";
                if (mainBookTypeMap.size() > 0) {
                    //主账簿
                    mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
                }

                //检查参数组织的主账簿
                if (StringUtils.isBlank(mainBookTypeNumber)) {
                    String mess = ResManager.loadKDString("取数参数的组织取不到主账簿类型", "DataCollectMsServiceImpl_1", "fi-gl-mservice");
                    log.info("Don't get mainBook for current org: " + comOrgNumber);
                    errorMessageMap.put("", mess);
                    throw new KDBizException(mess);
                }

                //年度，combo框期间，调整期间;
                int comFy = reClassParam.getFy();
                int comPeriod = reClassParam.getPeriod();
                String comAdjustPeriod = reClassParam.getAdjustPeriod();
                List<String> scopePeriods = reClassParam.getScopePeriods();

                //调整期间格式化
                if (!StringUtils.isBlank(comAdjustPeriod)) {
                    String[] periodList = comAdjustPeriod.split(",");
                    if (periodList.length == 2 && (scopePeriods == null || scopePeriods.isEmpty())) {
                        //区间期间
                        scopePeriods = new ArrayList<>(2);
                        scopePeriods.add(periodList[0]);
                        scopePeriods.add(periodList[1]);
                        reClassParam.setScopePeriods(scopePeriods);
                    }
                }

                // Never reassigned, so common dimensions come only from formula field 9.
                String comAssistStr = "";

                //总的所有公式的参数集合; key: formula; value: param
                Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();

                //查询结果集
                Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());

                // 查询公式中的全部组织、账簿 获取组织账簿下对应的id；组装公式；返回数据结构：key:orgNumber,bookNumber,period
                Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);

                //遍历每一个组织、账簿的公式
                for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {
                    String bookStr = bookEntry.getKey(); // 账簿
                    Map<String, List<String>> formulasMap = bookEntry.getValue(); // 公式

                    //按组织、账簿准备科目、辅助核算等编码与id的对应关系
                    ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);

                    acctOrgId = numberIDParam.getOrgId();
                    bookTypeId = numberIDParam.getBookTypeId();
                    acctTableId = numberIDParam.getAcctTableId();

                    //检查账簿的合法性
                    String bookErrorMessage = checkBook(bookStr);

                    //遍历所有公式的参数
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {


                        // Fresh per formula, because each formula yields its own report page
                        // parameter.
                        ReportShowParameter formShowParameter = new ReportShowParameter();
                        FilterInfo filter = new FilterInfo();

                        String acctKeyId = entry.getKey();
                        //公式的参数
                        List<String> paramFields = (List<String>) entry.getValue();
                        //公式组织账簿期间检查
                        String tmpOrgNumber = paramFields.get(0);
                        if (StringUtils.isBlank(tmpOrgNumber)) {
                            tmpOrgNumber = comOrgNumber;
                        }
                        String tmpBookTypeNumber = paramFields.get(1);
                        if (StringUtils.isBlank(tmpBookTypeNumber)) {
                            tmpBookTypeNumber = mainBookTypeNumber;
                        }
                        String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                        // 判断是否是公式中的季度临时变量
                        if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                            periodParam = String.valueOf(scopePeriods.get(1));
                        }

                        // Example: org "A", book "01", year field "0" and period "3" give
                        // "A,01,0,3". Only formulas whose rebuilt key equals the current group's
                        // key go on.
                        if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam)) {
                            log.info("check this fomula org and bookStr is falied : " + entry.getKey());
                            //不是当前组织、账簿下的公式，不处理
                            errorFormula.add(entry.getKey());
                            Map<String, Object> tipsMap = resultMap.get(entry.getKey());
                            // Only formulas that already carry a tip get an error message here; a
                            // formula that merely belongs to another group is skipped silently.
                            if (tipsMap != null) {
                                errorMessageMap.put(buildFormula(paramFields), tipsMap.get("v").toString());
                            }
                            continue;
                        }

                        //判断期间格式是否正确
                        if (!AcctUtil.checkPeriodFormat(periodParam)) {
                            String mess = ResManager.loadKDString("公式的期间格式不正确", "DataCollectMsServiceImpl_16", "fi-gl-mservice");;
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        //对于组织、账簿不合法或者账簿类型
                        if (!StringUtils.isEmpty(bookErrorMessage)) {
                            setErrorMessage(resultMap, bookErrorMessage, entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("check this fomula org and booktype is falied : " + entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), bookErrorMessage);
                            continue;
                        }

                        //科目|辅助核算(编码，或者科目-值编码，或者区间)
                        String acctToAssistList = paramFields.get(2);
                        // Parsed before the blank check below. The keys are account ids, and each
                        // value maps a flex field to the set of value ids the formula asked for.
                        // Every account from one formula shares the same inner map.
                        Map<Long, Map<String, Set<Object>>> assistToAcctMap = parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                        Set<Long> accountIds = new HashSet<>(8);

                        //2. 检查科目
                        if (StringUtils.isBlank(acctToAssistList)) {
                            String mess = ResManager.loadKDString("当前公式没有科目，请检查！！！", "DataCollectMsServiceImpl_2", "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // 校验科目的级次
                        int accLevel = 0;
                        DynamicObjectCollection levelCollection;
                        // Accounts were resolved, so their levels are looked up by id.
                        if (!assistToAcctMap.isEmpty()) {
                            QFilter levelFilter = new QFilter("id", "in", assistToAcctMap.keySet());
                            levelCollection = QueryServiceHelper.query("bd_accountview", "level", new QFilter[]{levelFilter}, "level desc");
                        } else {
                            QFilter levelFilter = new QFilter("number", "in", Arrays.asList(acctToAssistList.split(",")));
                            levelFilter.and("accounttable.id", "=", acctTableId);
                            levelCollection = QueryServiceHelper.query("bd_accountview", "id,level", new QFilter[]{levelFilter}, "level desc");
                            for (DynamicObject dynamicObject : levelCollection) {
                                accountIds.add(dynamicObject.getLong("id"));
                            }
                            if (levelCollection.isEmpty()) {
                                log.info("query Acc is Failed ,No those Acc ");
                                errorFormula.add(entry.getKey());
                                errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString("科目数据不存在。",
                                        "DataCollectMsServiceImpl_17",
                                        "fi-gl-mservice"));
                                continue;
                            }
                        }
                        accLevel = levelCollection.get(0).getInt("level");

                        //判断是否是辅助取数或者链接填列
                        boolean isSupportLink = false;
                        // Defaults to the general-ledger report, and switches to the assist-total
                        // report as soon as any account carries assist values.
                        String formId = "gl_rpt_generalledger";

                        List<FilterItemInfo> ass = new ArrayList<>(assistToAcctMap.size());
                        // Merges the assist values of all accounts per flex field, so the report
                        // receives one "in" filter per flex.
                        Map<String, Set<Object>> flexToValueIdMap = new HashMap<>(10);
                        for (Map.Entry<Long, Map<String, Set<Object>>> isAssit : assistToAcctMap.entrySet()) {
                            Map<String, Set<Object>> value = isAssit.getValue();
                            if (isAssit.getValue().isEmpty()) {
                                continue;
                            }
                            formId = "gl_assisttotal";
                            for (Map.Entry<String, Set<Object>> assist : value.entrySet()) {
                                Set<Object> assVals = assist.getValue();
                                Set<Object> allAssists = new HashSet<>(8);
                                for (Object assVal : assVals) {
                                    // Range lookups can return sets whose elements are themselves
                                    // collections; these are flattened into one set per flex.
                                    if (assVal instanceof Collection) {
                                        allAssists.addAll((Collection) assVal);
                                    } else {
                                        allAssists.add(assVal);
                                    }
                                    // A null value is an assist value number that could not be resolved.
                                    if (assVal == null) isSupportLink = true;
                                }

                                flexToValueIdMap.computeIfAbsent(assist.getKey(), k -> new HashSet<>(10)).addAll(allAssists);
                            }

                        }
                        for (Map.Entry<String, Set<Object>> flexToValue : flexToValueIdMap.entrySet()) {

                            // Nulls from unresolved value numbers are dropped here, so such a
                            // value narrows nothing in the filter.
                            ass.add(new FilterItemInfo(flexToValue.getKey(), flexToValue.getValue().stream().filter(Objects::nonNull).collect(Collectors.toSet()), "in"));
                        }
                        // 校验属性取数是否支持链接查询
                        if (isSupportLink(errorFormula, errorMessageMap, entry, paramFields, acctToAssistList, isSupportLink)) {
                            errorFormula.add(entry.getKey());
                            continue;
                        }

                        String fetchType = paramFields.get(3);
                        //1.检查取数类型
                        if (StringUtils.isBlank(fetchType)) {
                            String mess = ResManager.loadKDString("取数类型不能为空", "DataCollectMsServiceImpl_3", "fi-gl-mservice");;
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }
                        // Upper-cased once so the comparisons with SHOW_TY and the
                        // BCMBalanceIndexParam lists below ignore the case the formula used.
                        fetchType = fetchType.toUpperCase();

                        boolean issubstractpl = false;
                        // Fetch types on this list add issubstractpl=true to the report filter.
                        if (BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType)) {
                            issubstractpl = true;
                        }

                        boolean showqty = false;
                        if (Arrays.asList(SHOW_TY).contains(fetchType)) {
                            showqty = true;
                        }

                        //年度、期间
                        int fy = -1;
                        String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
                        String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)),
                                comPeriod, comAdjustPeriod, paramFields.get(4), comFy, new HashMap<>(8));
                        String[] yearAndPeriod = yearAndPeriodKey.split("-");
                        if (yearAndPeriod.length == 2) {
                            fy = Integer.parseInt(yearAndPeriod[0]);
                            periodStr = yearAndPeriod[1];
                        }

                        Long startPeriodId;
                        Long endPeriodId;
                        // Re-read from the raw field, because the earlier periodParam may already
                        // have been replaced by the scope end.
                        periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                        // Scope range: the start and end periods come from the season period map,
                        // keyed "fy,period". Only the start is checked below; the end is passed on
                        // even if it is null.
                        if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                            startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(0));
                            endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(1));
                        } else {
                            // A period text ending in "T" is exempt from the year check, and its
                            // id is looked up even when fy is -1.
                            if (!periodStr.endsWith("T")) {
                                if (fy == -1) {
                                    String mess = ResManager.loadKDString("期间负数不能跨度两年", "DataCollectMsServiceImpl_4", "fi-gl-mservice");
                                    setErrorMessage(resultMap, mess, entry.getKey());
                                    errorFormula.add(entry.getKey());
                                    errorMessageMap.put(buildFormula(paramFields), mess);
                                    continue;
                                }
                            }
                            // A single period: the report runs from that period to the same
                            // period.
                            startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                            endPeriodId = startPeriodId;
                        }

                        //检查期间
                        if (startPeriodId == null) {
                            String mess =ResManager.loadKDString( "取不到期间，请查看公式期间设置是否正确", "DataCollectMsServiceImpl_5", "fi-gl-mservice");;
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("don't get period :" + entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }
                        int periodTypeId = 0;
                        // The group's period type, read from the account book of the current org
                        // and book type; 0 when no book row exists.
                        periodTypeId = getPeriodTypeId(periodTypeId);

                        //币别
                        String currencyNumber = paramFields.get(6);
                        long currencyId = 0L;
                        // An unknown currency number gives id 0 rather than an error. A blank
                        // currency sends the literal "basecurrency" instead of an id.
                        if (!StringUtils.isBlank(currencyNumber)) {
                            currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                            filter.addFilterItem("currency", currencyId);
                        } else {
                            filter.addFilterItem("currency", "basecurrency");
                        }

                        //科目
                        Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                        Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>();
                        // The request-level reclass mode, which formula field 7 can override for
                        // one formula.
                        int acctReClass = reClassParam.getAcctReClass();

                        // For fetch types outside the reclass list, every account uses style 2
                        // with all its leaves recorded. Only the formula's own account ids, not
                        // those leaves, go into the account filter.
                        if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                            Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                            Set<Long> acctIds = assistToAcctMap.keySet();
                            for (Long acctId : acctIds) {
                                acctToAssistStyleMap.put(acctId, 2);
                                acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                            }
                            accountIds.addAll(acctIds);
                        } else {

                            // A non-numeric field 7 throws NumberFormatException, which the outer
                            // catch turns into the partial JSON result.
                            if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                acctReClass = Integer.parseInt(paramFields.get(7));
                            }

                            //使用科目得 辅助核算得 二维 map
                            acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);

                            int type = 0;
                            // Every id that the chosen mode maps to (the account itself, its
                            // direct or its all leaves) goes into the account filter.
                            for (Map.Entry<Long, Set<Long>> acctToRAcctIdsMap : acctToRCAcctIdsMap.entrySet()) {
                                type = acctToAssistStyleMap.get(acctToRAcctIdsMap.getKey());
                                Set<Long> accIds = acctToRAcctIdsMap.getValue();
                                accountIds.addAll(accIds);
                            }
                        }

                        // Empty when no account id was resolved, or when the reclass mode matched
                        // no case. Either way the formula is reported as the org lacking
                        // permission for the first "|" segment's accounts, and the message is also
                        // recorded in numberIDParam's error map.
                        if (acctToAssistStyleMap.isEmpty()) {
                            Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                            String[] accountValues = acctToAssistList.split("\\|");
                            String acctsStr = accountValues[0];
                            Map<String, Object> message = new HashMap<>(8);
                            message.put("type", -1);
                            message.put("v", String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限",
                                            "DataCollectMsServiceImpl_6",
                                            "fi-gl-mservice"),
                                    tmpOrgNumber, acctsStr));
                            errorInfoMap.put(entry.getKey(), message);
                            numberIDParam.setErrorInfoMap(errorInfoMap);
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限",
                                            "DataCollectMsServiceImpl_6",
                                            "fi-gl-mservice"),
                                    tmpOrgNumber, acctsStr));
                            continue;
                        }

                        //公共维度
                        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                        String tempComAssistStr = comAssistStr;
                        // Field 9, when present, replaces the (always empty) request-level common
                        // dimension string for this formula.
                        if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                            tempComAssistStr = paramFields.get(9);
                        }
                        
                        // 校验公共维度
                        if (StringUtils.isNotBlank(tempComAssistStr)) {
                            // A malformed string rejects the formula before any id lookup.
                            if (!AcctUtil.checkComAssistFormat(tempComAssistStr, Boolean.FALSE)) {
                                errorFormula.add(entry.getKey());
                                errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString("公共维度参数设置不正确", "DataCollectMsServiceImpl_18", "fi-gl-mservice"));
                                continue;
                            }
                            comAssistIdMap = getComAssistIdMap(tempComAssistStr, null, null);
                        }
                        // Each common dimension becomes a filter item named after its key, with
                        // its set of value ids.
                        for (Map.Entry<String, Set<Long>> comAssistIdEntry : comAssistIdMap.entrySet()) {

                            filter.addFilterItem(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
                        }

                        filter.addFilterItem("org", acctOrgId);
                        filter.addFilterItem("booktype", bookTypeId);
                        filter.addFilterItem("periodtype", periodTypeId);
                        filter.addFilterItem("startperiod", startPeriodId);
                        filter.addFilterItem("endperiod", endPeriodId);
                        filter.addFilterItem("accounttable", numberIDParam.getAcctTableId());
                        filter.addFilterItem("account", accountIds, "in");
                        // The deepest selected level found above, so the report shows rows down to
                        // that level.
                        filter.addFilterItem("accountlevel", accLevel);
                        if (issubstractpl) {
                            filter.addFilterItem("issubstractpl", issubstractpl);
                        }
                        if (showqty) {
                            filter.addFilterItem("showqty", showqty);
                        }
                        // Assist filters are set only when some account had assist values, which
                        // is also when formId is gl_assisttotal.
                        if (!ass.isEmpty()) {
                            filter.setFlexFilterItems(ass);
                        }
                        ReportQueryParam queryParam = new ReportQueryParam();
                        queryParam.setFilter(filter);

                        OpenStyle openStyle = new OpenStyle();
                        // Each link opens in a new main tab.
                        openStyle.setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setOpenStyle(openStyle);
                        formShowParameter.setQueryParam(queryParam);
                        formShowParameter.setFormId(formId);

                        // 这里传入的是标准的json
                        params.add(ReportShowParameter.toJsonString(formShowParameter));
                    }

                }
                log.info("this query result pageParam size : " + params.size() + "thses formulas don't meet query criteria : " + JSON.toJSON(errorFormula));
            }

            // Checked after the ACCT branch, independently of it. The helper's string is returned
            // as-is, without the pageParam/error wrapper.
            if (FORMALA_ACCTCF.equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                CashFolwItemServiceImplHelper cashFolwItemServiceImplHelper = new CashFolwItemServiceImplHelper();
                String acctCfResult = cashFolwItemServiceImplHelper.getLinkParam(formula);
                return acctCfResult;
            }
        } catch (Exception e) {
            log.error("parse formula exception: " + e.getMessage(), e);
            resultJson.put("pageParam", params);
            resultJson.put("error", errorMessageMap);
            return resultJson.toJSONString();
        }

        resultJson.put("pageParam", params);
        resultJson.put("error", errorMessageMap);
        return resultJson.toJSONString();
    }

    /**
     * Returns true, after recording the error message and formula key, only when an assist value
     * was unresolved and the third "|" segment contains ":". Otherwise the formula proceeds, with
     * the null values filtered out.
     */
    private boolean isSupportLink(List<String> errorFormula, Map<String, String> errorMessageMap, Map.Entry<String, Object> entry, List<String> paramFields, String acctToAssistList, boolean isSupportLink) {
        if (StringUtils.isNotBlank(acctToAssistList) && isSupportLink) {
            String[] accountValues = acctToAssistList.split("\\|");
            if (accountValues.length > 2 && accountValues[2].contains(":")) {
                errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString("当前公式暂不支持属性取数联查", "DataCollectMsServiceImpl_14", "fi-gl-mservice"));
                errorFormula.add(entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the period type from t_bd_accountbooks for the current acctOrgId and bookTypeId. When
     * several rows match, the last row read wins; with none, the argument passed in is returned
     * unchanged.
     */
    private int getPeriodTypeId(int periodTypeId) {
        // Both ids are longs formatted into the SQL text; try-with-resources closes the DataSet
        // even if reading fails.
        try (DataSet resDataSet = DB.queryDataSet("DataCollectMsServiceImpl", DBRoute.of("gl"), String.format("select forgid,fbookstypeid,faccounttableid,fperiodtypeid " +
                "from t_bd_accountbooks  where forgid = %s and fbookstypeid = %s", acctOrgId, bookTypeId))) {
            while (resDataSet.hasNext()) {
                Row row = resDataSet.next();
                periodTypeId = row.getInteger("fperiodtypeid");
            }
        }
        return periodTypeId;
    }


    /**
     * 使用科目 辅助核算  二维 map
     *
     * @param acctReClass          重分类科目取值时使用哪种对应关系
     * @param acctIdToAssistMap    科目和选择辅助Id，值Id对应关系
     * @param acctToAssistStyleMap 记录每个科目下，调用2次时，使用哪种科目取数模式
     * @param acctToRCAcctIdsMap   记录每个科目下，科目id和对应需要取值的科目Id的对应关系
     * @param numberIDParam        查询数据封装参数类
     */
    private void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, Map<Long,
            Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam) {
        // Direct leaves, all leaves and configured flex fields per account, all built by
        // numberIDParam for the current group. A get can return null when an account is missing
        // from these maps.
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        // A shallow copy; only case 1 iterates it. No case modifies either map, so iterating the
        // copy or the original gives the same entries.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>();
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);

        // Each case sets, for every account, which ids to query and a style: 2 when the formula
        // selected assist values, otherwise 1 or 3 depending on the mode and on whether the
        // account has flex fields.
        switch (acctReClass) {
            case 1:
                //指定辅助核算：取科目本身，模式2；科目无辅助核算：取初级科目，模式1；其余：取所有末级，模式3
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);

                    if (isSelectAssist) {
                        //取值模式是值勾选下级的情况
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if (!isContainAssist) {
                            Set<Long> directLeafIds = directLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            Set<Long> allLeafIds = allLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            case 2:
                //所有科目取所有末级；指定辅助核算：模式2，其余：模式3

                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);

                    if (isSelectAssist) {
                        //取值模式是值勾选下级的情况
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if (!isContainAssist) {
                            // In this mode both branches record all leaves with style 3, so only
                            // the assist selection changes the style.
                            Set<Long> allLeafIds = allLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        } else {
                            Set<Long> allLeafIds = allLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            case 3:
                //所有科目取初级科目；指定辅助核算：模式2，科目无辅助核算：模式1，其余：模式3

                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);

                    //初级科目id
                    Set<Long> directLeafIds = directLeafMap.get(acctId);

                    if (isSelectAssist) {
                        //取值模式是值勾选下级的情况
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        //取值模式是值不勾选下级的情况
                        if (!isContainAssist) {
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            case 4:
                //所有科目取所有末级；指定辅助核算：模式2，其余：模式1

                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);

                    // All leaves are recorded up front, whatever the branch, so only the style (2
                    // or 1) varies.
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);

                    if (isSelectAssist) {
                        //取值模式是值勾选下级的情况
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        //取值模式是值不勾选下级的情况
                        if (!isContainAssist) {
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            acctToAssistStyleMap.put(acctId, 1);
                        }
                    }
                }
                break;
            case 5:
                //所有科目取初级科目；指定辅助核算：模式2，其余：模式1

                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);

                    //初级科目
                    Set<Long> directLeafIds = directLeafMap.get(acctId);

                    if (isSelectAssist) {
                        //取值模式是值勾选下级的情况
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        //取值模式是值不勾选下级的情况
                        if (!isContainAssist) {
                            // Both unselected branches record the direct leaves with style 1, so
                            // flex fields make no difference in this mode.
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        }
                    }
                }
                break;
            case 6:
                //指定辅助核算：取所有末级，模式2；其余：取科目本身，模式1

                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();

                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    if (isSelectAssist) {
                        //含辅助核算的科目，指定辅助核算后,取值模式是所有末级。
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if (!isContainAssist) {
                            // Unselected accounts query only themselves, with style 1, whether or
                            // not they have flex fields.
                            Set<Long> acctIds = new HashSet<>();
                            acctIds.add(acctId);
                            acctToRCAcctIdsMap.put(acctId, acctIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            Set<Long> acctIds = new HashSet<>();
                            acctIds.add(acctId);
                            acctToRCAcctIdsMap.put(acctId, acctIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        }
                    }
                }
                break;
            // An unknown mode leaves both output maps empty, and getLinkParam then rejects the
            // formula.
            default:
                break;
        }
    }

    /**
     * True only when numberIDParam lists at least one flex field for the account; a missing entry
     * counts as none.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * True when the formula itself gave at least one assist pair for this account, even one whose
     * value set is empty.
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        boolean isSelectAssist =  (assistMap != null && !assistMap.isEmpty()) ? true : false;
        return isSelectAssist;
    }

    /**
     * 解析公式的科目|辅助核算参数，返回科目id与辅助核算值的对应关系
     */
    private Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, ReClassNumberIDParam numberIDParam, String acctKeyId) {
        // Lookups for single account numbers and for range keys, both prepared by numberIDParam
        // for the current group.
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();

        // An empty string records an error tip for the formula but does not return; parsing goes
        // on with an empty account part.
        if (StringUtils.isEmpty(accountListStr)) {
            // 公式科目数参数为空
            Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
            Map<String, Object> message = new HashMap<>(8);
            message.put("type", -1);
            message.put("v", ResManager.loadKDString("公式科目数参数为空", "DataCollectMsServiceImpl_7", "fi-gl-mservice"));
            errorMap.put(acctKeyId, message);
        }

        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        // A segment containing both "[" and "]", or containing "#", is treated as a range and
        // resolved through the range map instead of number by number.
        boolean isContinueAcct = isContinueNumber(acctsStr);

        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
        Map<String, Set<Object>> asstMap = new HashMap<>();
        Set<Long> acctIds = new HashSet<>();
        // Fills asstMap with flex to value ids and returns the account part. Every account gets
        // this same map instance, so any later change to it would affect them all.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        if (isContinueAcct) {
            // Looked up by the exact range text; the range map must contain that key, or the loop
            // below has no set to iterate.
            acctIds = rangeNumberToIdsMap.get(accountNumber);

            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            if (StringUtils.isEmpty(acctsStr)) {
                // 没有科目，根据辅助核算组合取科目
                StringBuilder flexsStr = new StringBuilder();
                // With no account given, the flex names are joined in asstMap's key order, each
                // followed by "*", for example "f1*f2*". That key must match how numberIDParam
                // built flexsToAcctIdsMap.
                Set<String> flexs = asstMap.keySet();
                for (String flex : flexs) {
                    flexsStr = flexsStr.append(flex);
                    flexsStr = flexsStr.append("*");
                }
                Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
                acctIds = flexsToAcctIdsMap.get(flexsStr.toString());

                for (long acctId : acctIds) {
                    acctIdToAssistMap.put(acctId, asstMap);
                }

            } else {
                String[] accountList = acctsStr.split(",");

                // Numbers missing from this group's account table are dropped silently, which can
                // leave the result empty.
                for (String acctNumberStr : accountList) {
                    Long acctId = numberToIdMap.get(acctNumberStr);

                    if (acctId != null) {
                        acctIds.add(acctId);
                        acctIdToAssistMap.put(acctId, asstMap);
                    }
                }
            }
        }

        return acctIdToAssistMap;
    }

    /**
     * Range marker check shared by account and assist value texts: "[ ... ]" or "#".
     */
    private boolean isContinueNumber(String acctAssistListStr) {
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) || acctAssistListStr.contains("#");
    }

    /**
     * Splits "account|assist|value|assist|value..." into flex to value-id sets in asstMap and
     * returns the account part. It returns "" when the pairs are incomplete, in which case asstMap
     * is left untouched.
     */
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {

        // A space is added after each "|" so that empty trailing segments survive split, which
        // drops trailing empty strings. For example "1001|A|" becomes ["1001", " A", " "], which
        // has length 3; trim restores "A" and "" below.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");
        String accountNumber = "";

        // 没有辅助
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // 确认有辅助
            if ((accountValues.length - 1) % 2 != 0) {
                return accountNumber;
            }

            accountNumber = accountValues[0];
        }

        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }

        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();

        // 遍历科目辅助核算 key是flex, value是辅助核算值的id
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            // An assist number without a flex mapping in this group is skipped together with its
            // value.
            if (StringUtils.isBlank(flex)) {
                // 说明flex不存在
                continue;
            }

            Set<Object> valIds = new HashSet<>();
            // An empty value text still puts an empty set for the flex, so the account counts as
            // having selected assist values.
            if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                String valStr = accountValues[i + 1].trim();
                boolean isContinue = isContinueNumber(valStr);
                if (isContinue) {
                    // Range values are looked up by "assistNumber*rangeText" as one key.
                    valIds = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                } else {
                    String[] valList = valStr.split(",");

                    for (String valNumber : valList) {
                        // A value number that cannot be resolved adds null; getLinkParam uses that
                        // null to detect unresolved values and then filters it out.
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }

            asstMap.put(flex, valIds);
        }
        return accountNumber;
    }

    /**
     * Records a tip under the formula key with type -1, replacing any earlier tip for that key;
     * later groups copy it into the error map.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("v", ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils", "DataCollectMsServiceImpl_8"));
        map.put("type", -1);
        resultMap.put(key, map);
    }

    /**
     * 查询公式中的全部组织、账簿 获取组织账簿下对应的id；组装公式；返回数据结构：key:orgNumber,bookNumber,period
     *
     * @param paramMap           公式集合
     * @param comBookTypeNumber  账簿
     * @param comOrgNumber       组织
     * @param scopePeriods       区间期间
     * @param resultMap          错误集合
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber, List<String> scopePeriods, Map<String, Map<String, Object>> resultMap) {
        // 按组织、账簿类型整理公式，key:orgNumber,bookNumber,period
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        // A formula whose org or book type cannot be defaulted is left out of the map and gets
        // only a tip in resultMap, with type stored as the string "-1".
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            //公式的参数
            List<String> paramFields = (List<String>) entry.getValue();
            //公式组织账簿期间检查
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip = ResManager.loadKDString("找不到组织", "DataCollectMsServiceImpl_9", "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpOrgNumber = comOrgNumber;
            }
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("找不到账簿类型", "DataCollectMsServiceImpl_10", "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpBookTypeNumber = comBookTypeNumber;
            }

            // A blank or "0" period with a scope range is grouped under the range end, the same
            // substitution getLinkParam repeats before comparing keys.
            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
            // 判断是否是公式中的季度临时变量
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                periodParam = String.valueOf(scopePeriods.get(1));
            }

            // The year text (field 4) is part of the key, so the same org and book with different
            // years form separate groups.
            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
            // Each distinct key gets its own map from formula key to field list; formulas sharing
            // a key share one ReClassNumberIDParam later.
            Map<String, List<String>> formulasMap = bookStrToFormulasMap.computeIfAbsent(bookStr, x -> new HashMap<>(64));
            formulasMap.put(key, paramFields);
        }
        return bookStrToFormulasMap;
    }

    /**
     * Maps the number of every book type whose accounttype is "1" to its id; the local bookTypeId
     * shadows the field of the same name.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>();

        QFilter ftype = new QFilter("accounttype", "=", "1"); // 主账簿
        List<QFilter> filters = new ArrayList<>();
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
     * 日志
     */
    private void printLog(ReClassParam reClassParam) {
        // REACCT参数
        log.info("REACCT，report param：" + reClassParam.getAcctReClass() + "," + "orgNum：" + reClassParam.getOrgNumber()
                + "," + "period：" + reClassParam.getPeriod());

        //公式集合
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();

        // Above 1000 formulas only the label is logged, with an empty builder, so formula texts do
        // not flood the log.
        if (paramMap.size() > 1000) {
            // 公式数量过大，不打印公式内容
            log.info("REACCT" + " FORMULA：" + logBuilder);
        } else {

            // Entries are logged in batches. The first batch holds 101 entries, because logCount
            // starts at 1 and flushes when it exceeds 100. Later batches hold 102, because
            // logCount restarts at 0.
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    log.info("REACCT" + " FORMULA" + logIndex + "：" + logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                } else {
                    logBuilder.append(entry);
                    logCount++;
                }
            }

            // logIndex 1 means no batch was flushed, so all entries are logged under the plain
            // label. Otherwise the remainder is logged with the current index.
            if (logIndex == 1) {
                log.info("REACCT" + " FORMULA：" + logBuilder);
            } else {
                log.info("REACCT" + " FORMULA" + logIndex + "：" + logBuilder);
            }
        }
    }

    /**
     * 检查组织、账簿类型及账簿是否存在
     *
     * @param bookStr 账簿
     */
    private String checkBook(String bookStr) {
        // Returns "" when all three ids are set. Otherwise it returns the first failure in the
        // order org, book type, account table, using the org and book numbers taken from bookStr.
        String bookErrorMessage = "";

        // bookStr is the "org,booktype,year,period" group key, so parts 0 and 1 are the numbers
        // used in the messages.
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];

        if (acctOrgId == 0) {
            // 找不到组织
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "DataCollectMsServiceImpl_11", "fi-gl-mservice"), orgNumber);
        } else if (bookTypeId == 0) {
            // 找不到账簿类型
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应组织信息;", "DataCollectMsServiceImpl_12", "fi-gl-mservice"), bookTypeNumber);
        } else if (acctTableId == 0) {
            // 未建立账簿
            bookErrorMessage = String.format(ResManager.loadKDString("组织:%1$s和账簿类型:%2$s，未建立账簿;", "DataCollectMsServiceImpl_13", "fi-gl-mservice"), orgNumber, bookTypeNumber);
        }

        return bookErrorMessage;
    }

    /**
     * 构建公式
     */
    private String buildFormula(List<String> paramFields) {
        // Rebuilds readable formula text for error keys: fields 4 and 5 are written bare, and all
        // others are quoted. For example ["A","01","1001","QC","0","3"] gives
        // acct("A","01","1001","QC",0,3). An empty or null list gives "".
        StringBuilder formulaStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paramFields)) {
            formulaStr.append("acct(");
            for (int i = 0; i < paramFields.size(); i++) {
                if (i == 4 || i == 5) {
                    formulaStr.append(paramFields.get(i)).append(",");
                } else {
                    formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");
                }
            }
            // Removes the trailing comma left by the loop before closing the parenthesis.
            return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
        }

        return formulaStr.toString();
    }

    /**
     * 取数拼成 公共维度id
     *  @param tempComAssistStr           校验通过的公式
     * @param comAssistToValueIdTable   公共维度值对应的id
     * @param comAssistToValRangeIdTable 维度区间
     */
    private Map<String, Set<Long>> getComAssistIdMap(String tempComAssistStr, Table<String, String,
            Set<Long>> comAssistToValueIdTable, Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        // Each common dimension key maps to the set of value ids that go into the report filter.
        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(tempComAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            // A key with no value numbers still gets an empty id set, so it still appears as a
            // filter item.
            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                // 没有取值编码时放入空集合
                comAssistIdMap.put(comAssistKey, new HashSet<>(8));
                continue;
            }

            if (valueNumberSet != null) {
                // The first value number decides whether the whole set is treated as ranges or as
                // single numbers.
                String tempValueNumber = valueNumberSet.iterator().next();
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    // 取值编码为范围
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        if (CollectionUtils.isNotEmpty(comAssistToValRangeIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValRangeIdTable.get(comAssistKey, valueNumber));
                        } else {
                            // A value with no ids adds 0L in its place, so the dimension's set is
                            // never left without an entry for it.
                            allValueIdSet.add(0L);
                        }
                    }
                } else {
                    // 取值编码为单个
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        if (CollectionUtils.isNotEmpty(comAssistToValueIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValueIdTable.get(comAssistKey, valueNumber));
                        } else {
                            allValueIdSet.add(0L);
                        }
                    }

                }
            }
        }
        return comAssistIdMap;
    }

}
