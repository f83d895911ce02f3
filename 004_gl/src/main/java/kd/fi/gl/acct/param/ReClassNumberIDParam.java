/*
 * Resolves the codes in a batch of reclassification fetch formulas into database ids for one
 * organization and book type, and caches every lookup the fetch needs. The constructor does all
 * the work in a fixed order. First it splits each formula into account, dimension, period,
 * currency and common-assist parts and gathers the codes into sets. Then it turns organization,
 * book type and currency codes into ids, picks a period and an account table, and queries
 * accounts, their children and leaves, their dimension items, dimension values and common-assist
 * values. Results are left in many maps that callers read through getters. Formula format errors
 * are recorded per formula key in errorInfoMap, and an early return leaves the later maps empty.
 */
package kd.fi.gl.acct.param;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.assistgroup.AssistGroupFactory;

/**
 * Each instance serves one organization and book type pair and is filled completely by its
 * constructor. The public setters only replace the stored maps and ids; they run no query.
 */
public class ReClassNumberIDParam {
    /**
     * Entity names stored in flexToAssistEntityMap, from which addFlexAllVal reads hg rows.
     * ASSISTBD is used for dimensions backed by a source entity, and ASSISTTXT for dimensions
     * whose values have no source entity.
     */
    private static final String ASSISTBD = "gl_assist_bd";
    private static final String ASSISTTXT = "gl_assist_txt";
    /**
     * Dimension type entity. It is read for every value type in queryAssistNumToValType, and for
     * the number, value source and flex field in getFlexToAssistTypeMap.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String FLEXFIELD = "flexfield";
    private static final String VALUETYPE = "valuetype";
    // valuetype=2 是辅助资料详细列表
    private static final String ASSISTANT_TYPE = "2";

    // 组织编码set
    private Set<String> orgNumberSet = new HashSet<>(8);
    // 账簿类型编码set
    private Set<String> bookTypeNumberSet = new HashSet<>(8);
    // 账簿币别编码set
    private Set<String> currencyNumberSet = new HashSet<>(8);
    // 核算期间set
    private Set<String> periodNumberSet = new HashSet<>(8 * 4);
    // 公式错误信息
    private Map<String, Map<String, Object>> errorInfoMap = new HashMap<>(8 * 16);
    // 非区间范围的科目编码set
    private Set<String> acctNumberSet = new HashSet<>(8 * 16);
    // 区间范围的科目编码set
    private Set<String> acctRangeNumberSet = new HashSet<>(8 * 16);
    // 非区间范围的辅助核算编码
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>(8);
    // 区间范围的辅助核算编码
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>(8);

    // 组织编码与id的映射
    private Map<String, Long> orgNumberToIdsMap;
    // 账簿类型编码与id的映射
    private Map<String, Long> bookTypeNumberToIdsMap;
    // 币别编码与id的映射
    private Map<String, Long> currencyNumberToIdsMap;
    // 核算期间key：年度,期间 id
    private Map<String, Long> periodIdsMap = new HashMap<>(8 * 4);
    // 科目编码与id的映射关系
    private Map<String, Long> acctNumberToIdsMap = new HashMap<>(8 * 16);
    // 科目id与借贷方向的映射关系
    private Map<Long, String> acctMasterToDcMap = new HashMap<>(8 * 16);
    // 区间范围科目key,编码用逗号隔开，与对应的id set映射关系
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(8 * 16);
    // 核算项目与科目id的关系
    private Map<String, Set<Long>> flexsToAcctIdsMap = new HashMap<>(8);
    // 科目id与科目master id映射关系
    private Map<Long, Long> acctIdToMasterIdMap = new HashMap<>(8 * 16);
    // 科目id与直接下级科目id映射关系
    private Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<>(8 * 16);
    // 科目id与末级科目id映射关系
    private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(8 * 16);
    // 科目id与核算项目关系
    private Map<Long, Set<String>> acctToFlexsMap = new HashMap<>(8 * 16);
    // 科目id与科目编码关系
    private Map<Long, String> acctToNumberMap = new HashMap<>(8 * 16);
    // 辅助核算作为key与核算项目的关系
    private Map<String, String> assistToFlexMap = new HashMap<>(8);
    //核算项目与辅助核值实体的关系
    private Map<String, String> flexToAssistEntityMap = new HashMap<>(8);
    // 辅助核算编码与辅助核算对象的id映射关系，id 可能是集合
    private Map<String, Object> assistValNumberToObjMap = new HashMap<>(8);
    // 辅助核算区间范围编码与辅助核算对象id的集合
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);
    // 核算项目与辅助核值表的关系
    private Map<String, DataSet> flexToIDHgSet = new HashMap<>(8);
    // 取全部核算值的辅助核算编码
    private Set<String> assistNumberAllVal = new HashSet<>(8);
    // 取全部核算值的核算项目
    private Set<String> flexAllVal = new HashSet<>(8);

    /**
     * Passed together with groupMap to AssistGroupFactory.initData on every group-based ("#")
     * range lookup in both queryAssistId and queryComAssistId, so each lookup of this instance
     * receives the same two maps.
     */
    private Map<String, Long> standardMap = new HashMap<>(8);
    private final Map<String, DataSet> groupMap = new HashMap<>(8);
    /**
     * Holds "year,period" keys built from the scope periods when a formula sets no period of its
     * own. querySeasonPeriodId resolves these keys into seasonPeriodIdMap.
     */
    private Set<String> periodYearAndMonthSet = new HashSet<>(8);
    /* 季度期间map,key：年度,期间编码；value：id */
    private Map<String, Long> seasonPeriodIdMap = new HashMap<>(8);
    /* 辅助核算编码与原始单据字段的映射 */
    private Map<String, Set<String>> assistNumToDocumentFiledMap = new HashMap<>(16);
    /**
     * Key is "dimensionNumber*documentField", built by buildAssistAndFiledKey; value is the
     * property values written after the colon in the formula. It is handed to AcctPropertyParam.
     */
    private Map<String, Set<String>> assistFieldToPropertyValMap = new HashMap<>(16);
    /**
     * Replaced wholesale by the AcctPropertyParam result in queryAssistId, and only when some
     * formula uses a document-field dimension value.
     */
    private Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);
    /* 辅助核算对应的业务实体的原始单据字段映射 */
    private Map<String, Set<String>> fieldToEntryFieldMap = new HashMap<>(8);
    /* 年度与期间编码列表的映射 */
    private Map<String, List<String>> periodFromYearMap = new HashMap<>(8);

    /* 常用辅助核算的key-编码map */
    private Map<String, Set<String>> comAssistToValueNumMap = new HashMap<>(8);
    /* 常用辅助范围核算的key-编码map */
    private Map<String, Set<String>> comAssistToValRangeNumMap = new HashMap<>(8);
    /* 未指定核算值的常用辅助key set */
    private Set<String> comAssistToAllValueSet = new HashSet<>(8);
    /* 常用辅助核算的value id table */
    private Table<String, String, Set<Long>> comAssistToValueIdTable = HashBasedTable.create();
    /* 常用辅助范围核算的value id table */
    private Table<String, String, Set<Long>> comAssistToValRangeIdTable = HashBasedTable.create();

    /**
     * Maps every dimension type number to its valuetype. It is loaded once before any formula is
     * parsed, because getBatchAcctAndAssist reads it to reject range values on valuetype 3
     * dimensions.
     */
    private Map<String, String> assistNumToValTypeMap;

    /**
     * Both codes come from the two comma-separated parts of bookStr.
     */
    private String orgNumber;
    private String bookTypeNumber;
    /**
     * These stay 0 when parseAcctFormula returns early, for example on an unknown org or book type
     * code, or on a missing book or period. acctTableId is 0 until it is resolved from the period
     * or from the book.
     */
    private long orgId = 0L;
    private long bookTypeId = 0L;
    private long acctTableId = 0L;

    private static final Log log = LogFactory.getLog(ReClassNumberIDParam.class);
    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -ReClassNumberIDParam-: ";

    /**
     * All parsing and querying happens here, so the object is complete once constructed. bookStr
     * must hold at least two comma-separated parts, or reading the book type code fails.
     */
    public ReClassNumberIDParam(ReClassParam param, Map<String, List<String>> formulasMap, String bookStr) {
        parseAcctFormula(param, formulasMap, bookStr);
    }

    /**
     * Each formula value list is read by position. Index 2 holds the account and dimension string,
     * 3 the fetch type, 4 the year, 5 the period, 6 the currency, and 9 an optional common-assist
     * string. The list therefore needs at least seven entries.
     */
    private void parseAcctFormula(ReClassParam param, Map<String, List<String>> formulasMap, String bookStr) {
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "parseAcctFormula", false);
        watch.start(ACCTLOG + "bookStr " + bookStr + " parseAcctFormula paramMap iterator");
        // Splitting "ORG,BOOKTYPE" on commas gives the org code at index 0 and the book type code
        // at index 1.
        String[] orgBookTypes = bookStr.split(",");
        this.orgNumber = orgBookTypes[0];
        this.bookTypeNumber = orgBookTypes[1];
        this.orgNumberSet.add(this.orgNumber);
        this.bookTypeNumberSet.add(this.bookTypeNumber);
        // This must load before the loop, because getBatchAcctAndAssist looks up value types while
        // parsing dimension pairs.
        assistNumToValTypeMap = queryAssistNumToValType();
        List<String> scopePeriods = param.getScopePeriods();
        for (Entry<String, List<String>> entry : formulasMap.entrySet()) {
            String key = entry.getKey();
            List<String> paramFields = entry.getValue();
            String fetchType = paramFields.get(3);
            String acctToAssistStr = paramFields.get(2);
            // Account codes, dimension values and format errors for this formula are collected
            // here, before its period is examined.
            getBatchAcctAndAssist(acctToAssistStr, key);
            /* 期间 */
            String periodNumber = AcctUtil.getPeriodParam(paramFields.get(5));
            // This branch runs when the formula has no period (blank or "0"), scope periods exist
            // and a fetch type is set. The year comes from field 4, or from param.getFy() when
            // that field is blank or "0". Every scope period is then paired with that year: with
            // year F and scope periods 1, 2, 3 the set gains "F,1", "F,2" and "F,3".
            if ((StringUtils.isBlank(periodNumber) || periodNumber.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods) && StringUtils.isNotBlank(fetchType)) {
                /* 未配置期间且有作用期间时，根据作用期间取年度 */
                int fy;
                if (StringUtils.isBlank(paramFields.get(4)) || paramFields.get(4).equals("0")) {
                    fy = param.getFy();
                } else {
                    fy = Integer.parseInt(paramFields.get(4));
                }
                /* 年度和季节生成map映射 */
                for (int i = 0; i < scopePeriods.size(); i++) {
                    String strPeriod = String.valueOf(scopePeriods.get(i));
                    this.periodYearAndMonthSet.add(fy + "," + strPeriod);
                }
            } else if (CollectionUtils.isNotEmpty(scopePeriods) && periodNumber.startsWith("-")) {
                setErrorInfoMap(key, -1, ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射", "ReClassNumberIDParam_3",
                        "fi-gl-mservice", new Object[0]));
            } else {
                /* 核算期间编码与年度的映射 */
                String fy = paramFields.get(4);
                this.periodNumberSet.add(fy + "," + periodNumber);
            }

            /* 币别 */
            String currencyNumber = paramFields.get(6);
            this.currencyNumberSet.add(currencyNumber);
            /* 解析常用辅助核算表达式 */
            String comAssistStr = param.getComAssistStr();
            // A common-assist string in field 9 overrides the shared one from param for this
            // formula only. It is parsed only when AcctUtil.checkComAssistFormat accepts it.
            if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                comAssistStr = paramFields.get(9);
            }
            if (AcctUtil.checkComAssistFormat(comAssistStr, Boolean.TRUE)) {
                getBatchComAssist(comAssistStr);
            }
        }

        printComAssistNumLog();
        watch.stop();
        watch.start(ACCTLOG + "bookStr " + bookStr + " numberToIDParam ");
        // This replaces the three code-to-id maps. Everything below depends on the org and book
        // type ids found here.
        numberToIDParam();
        watch.stop();
        watch.start(ACCTLOG + "bookStr " + bookStr + " AccountBookInfo and periodIdsMap");
        // If the org or book type code has no id, or no book exists for the pair, the constructor
        // stops here. orgId, bookTypeId and acctTableId then stay 0, and no account or dimension
        // query runs.
        if (this.orgNumberToIdsMap.get(this.orgNumber) == null) {
            return;
        }
        this.orgId = this.orgNumberToIdsMap.get(this.orgNumber);
        if (this.bookTypeNumberToIdsMap.get(this.bookTypeNumber) == null) {
            return;
        }
        this.bookTypeId = this.bookTypeNumberToIdsMap.get(this.bookTypeNumber);
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgNumberToIdsMap.get(this.orgNumber),
                this.bookTypeNumberToIdsMap.get(this.bookTypeNumber));
        if (bookInfo == null) {
            return;
        }
        /* 批量公式中的期间，封装成map */
        /* 涉及多年度 */

        int comFy = param.getFy();
        /* 期间年和调整期间 */
        initPeriodFromYear(comFy);
        /* 当前入参期间 */
        int comPeriod = param.getPeriod();
        /* 批量入参期间(可能是T) */
        String comAdjustPeriod = param.getAdjustPeriod();
        queryPeriodIdByBook(comFy, comPeriod, comAdjustPeriod);
        /* 判断&isAdjustPeriod是否为false */
        boolean isQueryAdjustPeriod = param.getCommParamMap().get("isAdjustPeriod") == null || !(Boolean) (param.getCommParamMap().get("isAdjustPeriod"));
        querySeasonPeriodId(isQueryAdjustPeriod);
        long periodId = 0;

        // The preferred period is the caller's own year and period, looked up as
        // "comFy,comPeriod". Without it, any resolved period is used, and failing that the largest
        // scope period id. For example, season ids 101 and 105 give 105.
        if (this.periodIdsMap.get(comFy + "," + comPeriod) != null) {
            periodId = this.periodIdsMap.get(comFy + "," + comPeriod);
        } else {
            /* 该年度期间编码没有找到期间，季度期间若可以取到的话也是一个期间 */
            if (this.periodIdsMap.isEmpty() && this.seasonPeriodIdMap.isEmpty()) {
                log.info("ACCT重分类parseAcctFormula:orgNumber:" + this.orgNumber + "," + this.orgId + ";bookTypeNumber:"
                        + this.bookTypeNumber + "," + this.bookTypeId + ";accountTableId:" + this.acctTableId + ";periodNumber:"
                        + this.periodNumberSet);
                return;
            }
            if (!this.periodIdsMap.isEmpty()) {
                // periodIdsMap is a HashMap, so this picks whichever entry its iteration yields
                // first.
                periodId = this.periodIdsMap.values().iterator().next();
            } else {
                /* 季度期间默认取最大期间id */
                for (Long tempPeriodId : this.seasonPeriodIdMap.values()) {
                    if (periodId == 0 || tempPeriodId > periodId) {
                        periodId = tempPeriodId;
                    }
                }
            }
        }
        /* 根据期间查询当期的科目表id */
        if (!periodIdsMap.isEmpty()) {
            acctTableId = AccSysUtil.getCurPeriodAccountTableId(this.orgId, this.bookTypeId, periodId);
        }
        if (acctTableId == 0) {
            acctTableId = bookInfo.getAccountTableId();
        }
        watch.stop();
        watch.start(ACCTLOG + "bookStr " + bookStr + " queryAcctId");
        QFilter facctBaseData = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", this.orgId);
        // With more than one resolved period and a caller period below 13, the caller's own key is
        // removed from periodIdsMap and another period dates the account filter. The map returned
        // by getPeriodIdsMap then lacks that key.
        if (this.periodIdsMap.size() > 1 && comPeriod < 13) {
            this.periodIdsMap.remove(comFy + "," + comPeriod);
            periodId = this.periodIdsMap.values().iterator().next();
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        // startdate <= end <= enddate keeps only the account versions in effect on the last day of
        // the chosen period, inside the chosen account table.
        facctBaseData = facctBaseData.and(new QFilter("startdate", "<=", period.getDate("enddate"))).and(new QFilter("enddate", ">=", period.getDate("enddate")));
        facctBaseData = facctBaseData.and(new QFilter("accounttable", "=", this.acctTableId));
        log.info("ACCT重分类parseAcctFormula:orgNumber:" + this.orgNumber + "," + this.orgId + ";bookTypeNumber:"
                + this.bookTypeNumber + "," + this.bookTypeId + ";accountTableId:" + this.acctTableId + ";periodId:" + periodId);
        // queryAcctId must run before queryDLAndALAcct, which reads acctNumberToIdsMap and
        // acctRangeKeyToIdsMap. Each of the two calls receives its own copy of the filter.
        queryAcctId(facctBaseData.copy());
        watch.stop();
        watch.start(ACCTLOG + "bookStr " + bookStr + " queryDLAndALAcct all leaf account");
        queryDLAndALAcct(facctBaseData.copy());
        watch.stop();
        watch.start(ACCTLOG + "bookStr " + bookStr + " queryAssistId all leaf assist");
        // This runs after queryDLAndALAcct. Its getFlexToAssistTypeMap step overwrites the
        // flexToAssistEntityMap entries that queryAllAcctFlexs wrote for the same flex fields.
        queryAssistId();
        watch.stop();
        watch.start(ACCTLOG + "boo kStr " + bookStr + " queryComAssistId()");
        queryComAssistId();
        watch.stop();
        log.info(watch.show());
    }

    /**
     * The select reaches into the dimension entry rows, so an account with several dimension items
     * returns one row per item, each adding its flex field to the account's set. acctToNumberMap
     * and acctIdToMasterIdMap are filled for every id returned.
     */
    private void queryAllAcctFlexs(Set<Long> acctIds) {
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
                new QFilter[]{new QFilter("id", QCP.in, acctIds)});
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            long masterId = row.getLong("masterid");
            this.acctToNumberMap.put(acctId, row.getString("number"));
            String flexField = row.getString("flexfield");
            this.acctIdToMasterIdMap.put(acctId, masterId);
            // An account without dimension items keeps its key in acctToFlexsMap with a null
            // value, and no entity mapping is recorded for it.
            if (flexField == null) {
                this.acctToFlexsMap.put(acctId, null);
                continue;
            }
            Set<String> flexMap = this.acctToFlexsMap.get(acctId) == null ? new HashSet<>(8)
                    : this.acctToFlexsMap.get(acctId);
            flexMap.add(flexField);
            this.acctToFlexsMap.put(acctId, flexMap);
            String valueType = row.getString(VALUETYPE);
            // valuetype "3" maps the flex field to ASSISTTXT; any other value type maps it to
            // ASSISTBD.
            if ("3".equals(valueType)) {
                this.flexToAssistEntityMap.put(flexField, ASSISTTXT);
            } else {
                this.flexToAssistEntityMap.put(flexField, ASSISTBD);
            }
        }
    }

    /**
     * Builds acctToDirectLeafMap and acctToAllLeafMap for every account named in the formulas,
     * then loads the dimension items of every account that appears in either map.
     */
    private void queryDLAndALAcct(QFilter facctBaseData) {
        Set<Long> acctIds = new HashSet<>(8 * 16);
        acctIds.addAll(this.acctNumberToIdsMap.values());
        for (Collection<Long> ids : this.acctRangeKeyToIdsMap.values()) {
            acctIds.addAll(ids);
        }
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryDLAndALAcct", false);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryDLAndALAcct getMasterIdByAcctId acctIds size " + acctIds.size());
        // acctIds is widened in place with master ids and sibling versions. The wider set drives
        // the child query and the self-mapping loop below.
        getMasterIdByAcctId(acctIds);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryDLAndALAcct queryDirectLeafAcct");
        queryDirectLeafAcct(acctIds, facctBaseData);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryDLAndALAcct queryAcctAllLeaf");
        /* 获取所有的末级的科目 */
        Map<Long, Set<Long>> idToLeafMap = queryAcctAllLeaf(facctBaseData);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryDLAndALAcct uLeafAcctIdAndMid");
        /* 按编码合并末级科目并按基础资料过滤 */
        uLeafAcctIdAndMid(idToLeafMap, facctBaseData);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryDLAndALAcct queryAllAcctFlexs");
        Set<Long> allActtIds;
        // An account with no child (or no leaf) maps to a set holding only itself, so a formula
        // naming a leaf account still yields that account. This also covers the ids added by
        // getMasterIdByAcctId.
        for (long acctId : acctIds) {
            Set<Long> leafAcctIds = this.acctToDirectLeafMap.get(acctId) == null ? new HashSet<>(8 * 16)
                    : this.acctToDirectLeafMap.get(acctId);
            if (leafAcctIds.isEmpty()) {
                leafAcctIds.add(acctId);
                this.acctToDirectLeafMap.put(acctId, leafAcctIds);
            }
            Set<Long> allLeafAcctIds = this.acctToAllLeafMap.get(acctId) == null ? new HashSet<>(8 * 16)
                    : this.acctToAllLeafMap.get(acctId);
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
                this.acctToAllLeafMap.put(acctId, allLeafAcctIds);
            }
        }
        // Every key and every member of both maps is collected, so queryAllAcctFlexs loads
        // dimension items for parents, children and leaves alike.
        allActtIds = new HashSet<>(8 * 16);
        for (Entry<Long, Set<Long>> entry : this.acctToDirectLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        for (Entry<Long, Set<Long>> entry : this.acctToAllLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }

        if (DebugTrace.enable()) {
            log.info("ACCT重分类科目过滤后acctToAllLeafMap：" + this.acctToAllLeafMap);
            log.info("ACCT重分类科目过滤后acctToDirectLeafMap：" + this.acctToDirectLeafMap);
        }
        queryAllAcctFlexs(allActtIds);
        watch.stop();
        log.info(watch.show());
    }

    /**
     * Groups the leaf sets by account number, re-keys each group to the id acctNumberToIdsMap
     * holds for that number, then keeps only the leaves that pass fbasedata. The trimmed sets are
     * written into acctToAllLeafMap. The ids already keyed in idToLeafMap stay keyed there as
     * well.
     */
    private void uLeafAcctIdAndMid(Map<Long, Set<Long>> idToLeafMap, QFilter fbasedata) {
        Set<Long> idSet = idToLeafMap.keySet();
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",
                new QFilter[]{new QFilter("id", QCP.in, idSet)});
        Map<Long, String> idToNumberMap = new HashMap<>(8 * 2);
        for (Row row : acctSet) {
            idToNumberMap.put(row.getLong("id"), row.getString("number"));
        }
        Map<String, Set<Long>> numberToLeafMap = new HashMap<>(8 * 16);
        for (Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            String number = idToNumberMap.get(entry.getKey());
            Set<Long> ids = numberToLeafMap.computeIfAbsent(number, x -> new HashSet<>(8 * 16));
            ids.addAll(entry.getValue());
        }
        for (Entry<String, Set<Long>> entry : numberToLeafMap.entrySet()) {
            String number = entry.getKey();
            // The keys of idToLeafMap were taken from acctNumberToIdsMap in queryAcctAllLeaf, so
            // each number found here has an id to unbox.
            long acctId = this.acctNumberToIdsMap.get(number);
            idToLeafMap.put(acctId, entry.getValue());
        }
        Set<Long> allLeafSet = new HashSet<>(8 * 16);
        Collection<Set<Long>> collLeafIds = idToLeafMap.values();
        for (Set<Long> set : collLeafIds) {
            allLeafSet.addAll(set);
        }
        /* 从所有的末级中过滤末级科目 */
        DataSet leafAcctDS = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",
                new QFilter[]{new QFilter("id", QCP.in, allLeafSet), fbasedata});
        Set<Long> leafAcctSet = new HashSet<>(8 * 16);
        for (Row row : leafAcctDS) {
            leafAcctSet.add(row.getLong("id"));
        }
        for (Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            Set<Long> leafSet = entry.getValue();
            // retainAll trims the set in place, and that same set object is stored in
            // acctToAllLeafMap.
            leafSet.retainAll(leafAcctSet);
            this.acctToAllLeafMap.put(entry.getKey(), leafSet);
        }
    }

    /**
     * Records the immediate children of each account, meaning the rows whose parent is in acctIds
     * and that pass the filter. It does not check isleaf, so a child that has children of its own
     * is still included.
     */
    private void queryDirectLeafAcct(Set<Long> acctIds, QFilter fbasedata) {
        DataSet filterAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, parent",
                new QFilter[]{new QFilter("parent", QCP.in, acctIds), fbasedata.copy()});
        for (Row row : filterAcctSet) {
            long leafAcctId = row.getLong("id");
            long acctId = row.getLong("parent");
            Set<Long> directLeafAcctIds = this.acctToDirectLeafMap.get(acctId) == null ? new HashSet<>(8 * 16)
                    : this.acctToDirectLeafMap.get(acctId);
            directLeafAcctIds.add(leafAcctId);
            this.acctToDirectLeafMap.put(acctId, directLeafAcctIds);
        }
    }

    /**
     * Widens acctIds in two passes. The first adds each account's master id; the second adds every
     * account whose master id is in the widened set. For example, id 11 with master 10 gives {11,
     * 10}, and then any other version with master 10, such as 12.
     */
    private void getMasterIdByAcctId(Set<Long> acctIds) {
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, number",
                new QFilter[]{new QFilter("id", QCP.in, acctIds)});
        for (Row row : acctSet) {
            long id = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctIds.add(masterId);
            this.acctIdToMasterIdMap.put(id, masterId);
        }
        DataSet numebrAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid",
                new QFilter[]{new QFilter("masterid", QCP.in, acctIds)});
        for (Row row : numebrAcctSet) {
            acctIds.add(row.getLong("id"));
        }
    }

    /**
     * Maps each formula account id to every leaf account, within the filter, whose long number
     * contains that account's number as one of its "_" segments. For example, a leaf with long
     * number "A_B_C" is added to the sets of A, B and C, whichever of them were resolved by
     * number.
     */
    private Map<Long, Set<Long>> queryAcctAllLeaf(QFilter baseFilter) {
        Map<Long, Set<Long>> idToAllLeafMap = new HashMap<>(8 * 16);
        /* 所有的末级科目 */
        DataSet leafAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, masterid, number, longnumber",
                new QFilter[]{baseFilter, new QFilter("isleaf", QCP.equals, '1')});
        for (Row row : leafAcctSet) {
            String longNumber = row.getString("longnumber");
            String[] split = longNumber.split("_");
            for (String number : split) {
                if (this.acctNumberToIdsMap.get(number) != null) {
                    long acctId = this.acctNumberToIdsMap.get(number);
                    Set<Long> leafSet = idToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<>(8 * 16));
                    leafSet.add(row.getLong("id"));
                }
            }
        }
        return idToAllLeafMap;
    }

    /**
     * Builds flexToValIdsMap from four sources in this order: document-field values, explicit
     * values, ranges, then all-values dimensions. addFlexAllVal turns the result into one hg
     * DataSet per flex field. A later source replaces or merges the sets of an earlier one as
     * marked below.
     */
    private void queryAssistId() {
        Map<String, Set<Object>> flexToValIdsMap = new HashMap<>(this.assistNumberAllVal.size());
        Set<String> asstactTypeNumbers = new HashSet<>();
        asstactTypeNumbers.addAll(this.assistNumberAllVal);
        if (!this.assistToValNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(this.assistToValNumbersMap.keySet());
        }
        if (!this.assistToValRangeNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(this.assistToValRangeNumbersMap.keySet());
        }
        /* 原始单据字段的辅助核算编码 */
        if (!this.assistNumToDocumentFiledMap.isEmpty()) {
            asstactTypeNumbers.addAll(this.assistNumToDocumentFiledMap.keySet());
        }
        /* 核算项目编码与核算值类型的映射 */
        Map<String, Long> numberToDetailGroupMap = new HashMap<>(8);
        Map<String, String> assistNnumberToEntityMap = new HashMap<>(8);
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryAssistId", false);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId getFlexToAssistTypeMap asstactTypeNumbers size " + asstactTypeNumbers.size());
        // This fills assistToFlexMap and the two local maps for every dimension number gathered
        // above. Later steps cannot place a dimension that this query did not return.
        getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId assistNumToDocumentFiledMap size " + this.assistNumToDocumentFiledMap.size());
        List<QFilter> filters = new ArrayList<>(8);
        /* 原始单据过滤 */
        if (!this.assistNumToDocumentFiledMap.isEmpty()) {
            // The document-field lookup replaces assistValNumberToObjMap wholesale. Because it
            // runs first, the explicit values added further down go into the replacement map.
            AcctPropertyParam acctPropertyParam = new AcctPropertyParam(assistNumToDocumentFiledMap, assistNnumberToEntityMap, assistFieldToPropertyValMap, orgId, numberToDetailGroupMap);
            assistFieldValToIdMap = acctPropertyParam.getAssistFieldValToIdMap();
            assistValNumberToObjMap = acctPropertyParam.getAssistNumToIdsMap();
            /* 获取原始单据需要查询字段 */
            fieldToEntryFieldMap = acctPropertyParam.getFiledMap();
            Map<String, Set<String>> assistFieldToNumbersMap = acctPropertyParam.getAssistFieldToNumbersMap();
            for (String assistNumber : asstactTypeNumbers) {
                Set<String> valNumbers = assistFieldToNumbersMap.get(assistNumber);
                String flex = assistToFlexMap.get(assistNumber);
                if (!StringUtils.isBlank(flex)) {
                    if (null != valNumbers && !valNumbers.isEmpty()) {
                        for (String valNumber : valNumbers) {
                            // Each matched property value adds the object stored under
                            // "dimension*value", which can be null when that key is absent.
                            flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(assistValNumberToObjMap.get(assistNumber + "*" + valNumber));
                        }
                    /* 没有匹配的值时放入0占位 */
                    } else {
                        // A single 0 is added when nothing matched. The set is then non-empty, so
                        // addFlexAllVal filters on assval in {0} instead of treating the flex as
                        // all-values.
                        flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(0L);
                    }
                }
            }
        }
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId assistToValNumbersMap size " + this.assistToValNumbersMap.size());
        /* 辅助核算对应的辅助核值信息 */
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Entry<String, Set<String>> entry : this.assistToValNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumbers = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            if (this.orgId != 0 && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, this.orgId);
                if (fbasedata != null) {
                    filters.add(fbasedata);
                }
            }
            // Values taken from assistant data detail are narrowed to the dimension's group id,
            // which getFlexToAssistTypeMap recorded.
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                filters.add(new QFilter("group", QCP.equals, assistGroupId));
            }
            Map<String, Object> numberToObjsMap = new HashMap<>(8 * 8);
            /* 核算值编码与辅助核值id的映射 */
            if (entityId == null) {
                for (String vnum : valNumbers) {
                    numberToObjsMap.put(vnum, vnum);
                }
            } else {
                // Each value code maps to the set of ids that getDetailAssists found. This is why
                // addFlexAllVal flattens collections.
                Map<String, Set<Long>> numberToIdsMap1 = detailHelper.getDetailAssists(entityId, valNumbers,
                        filters);
                numberToObjsMap.putAll(numberToIdsMap1);
            }
            for (Entry<String, Object> numberEntry : numberToObjsMap.entrySet()) {
                this.assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(),
                        numberEntry.getValue());
            }
            String flex = this.assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                // put replaces, so any document-field set already stored for this flex is dropped.
                flexToValIdsMap.put(flex, new HashSet<>(numberToObjsMap.values()));
            }
        }
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId assistToValNumbersMap size " + this.assistToValNumbersMap.size());
        /* 辅助核算类型对应的辅助范围核算连续编码 */
        for (Entry<String, Set<String>> entry : this.assistToValRangeNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            // Ranges are skipped for text-valued dimensions, which have no entity to query.
            if (Objects.isNull(entityId)) {
                continue;
            }
            boolean containMasterid = ReClassUtils.hasMasteridProp(entityId);
            /* 有些实体可能没有masterid */
            String masteridField = containMasterid ? "masterid" : "id";
            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            if (this.orgId != 0 && entityId != null) {
                // Here the base-data filter is kept aside and added only to code-range queries.
                // Group-based queries do not receive it.
                fbasedata = dealBasedataFilter(entityId, this.orgId);
            }
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                filters.add(new QFilter("group", QCP.equals, assistGroupId));
            }
            Set<Object> allValIds = new HashSet<>(8 * 16);
            /* 范围核算多段范围赋值 */
            for (String assistRangeNumber : rangeValNumber) {

                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<>(8 * 16);
                List<QFilter> rangFilters = new ArrayList<>(8);
                rangFilters.addAll(filters);
                /* 含有#号表示按组选择 */
                boolean isNoCategory = assistRangeNumber.contains("#");
                if (!isNoCategory) {
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }
                String[] assisttContinueNumbers = assistRangeNumber.split(",");
                DataSet assistSet = null;
                if (!isNoCategory) {
                    if (fbasedata != null) {
                        rangFilters.add(fbasedata.copy());
                    }
                    // queryContinueNumber returns null unless exactly two codes result, and such a
                    // range is skipped.
                    assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), rangFilters,
                            masteridField, entityId);
                } else {
                    assistSet = AssistGroupFactory.getGroupFactoryHandle(entityId).initData(standardMap, groupMap)
                            .queryAssistValByGroup(assistRangeNumber, entityId);
                }
                if (assistSet == null) {
                    continue;
                }
                for (Row row : assistSet) {
                    assistValIds.add(row.getLong(masteridField));
                }
                // A range that matches nothing gets no entry in assistValRangeNumberToObjsMap.
                if (assistValIds.size() == 0) {
                    continue;
                }
                /* 获取所有下级 */
                if (!isNoCategory && detailHelper.hasParent(entityId)) {
                    Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId,
                            assistValIds, filters);
                    assistValIds.addAll(assistValIds1);
                }
                // The key keeps the range text as written, brackets or "#" included, after the
                // dimension number and "*".
                this.assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                allValIds.addAll(assistValIds);
            }
            // Range ids are merged into whatever explicit or document-field ids the flex already
            // had.
            String flex = this.assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                Set<Object> valIds = flexToValIdsMap.get(flex) == null ? new HashSet<>(8 * 16)
                        : flexToValIdsMap.get(flex);
                valIds.addAll(allValIds);
                flexToValIdsMap.put(flex, valIds);
            }
        }
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId assistToValRangeNumbersMap size " + this.assistToValRangeNumbersMap.size());
        // A dimension left without a value in any formula makes its flex all-values. Its set is
        // reset to empty, which discards the specific ids that other formulas gave it.
        for (String assistNumber : this.assistNumberAllVal) {
            String flex = this.assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                this.flexAllVal.add(flex);
            }
        }
        for (String flex : this.flexAllVal) {
            flexToValIdsMap.put(flex, new HashSet<>(8 * 16));
        }
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAssistId addFlexAllVal flexToValIdsMap size " + flexToValIdsMap.size());
        addFlexAllVal(flexToValIdsMap);
        watch.stop();
        log.info(watch.show());
    }

    /**
     * 常用辅助核算的取数
     * <p>
     * 1. 非区间范围取数
     * <p>
     * 2. 区间范围取数
     */
    private void queryComAssistId() {
        // Looks up common-assist definitions of the chosen account table. Keys not defined there
        // are skipped without an error. The definition is found by the key's position in
        // getAllCommonAssistKeys, which relies on that list being index-aligned with
        // getCommonAssists.
        ComAssistTable comAssistTable = ComAssistTable.get(this.acctTableId);
        List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
        List<String> allCommonAssistKeys = comAssistTable.getAllCommonAssistKeys();
        /* 指定核算维度值的取数 */
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        //判断当前科目表中是否有这个常用辅助核算对象
        for (Entry<String, Set<String>> comAssistToValueNumEntry : this.comAssistToValueNumMap.entrySet()) {
            String comAssistKey = comAssistToValueNumEntry.getKey();
            if (allCommonAssistKeys.contains(comAssistKey)) {
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                /* 值来源的类型(1:基础资料;2:辅助资料) */
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                if (this.orgId != 0 && entityId != null) {
                    QFilter baseDataFilter = dealBasedataFilter(entityId, this.orgId);
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }
                }
                /* 辅助资料按分组过滤 */
                if (ASSISTANT_TYPE.equals(valueSourceType)) {
                    comAssistValFilters.add(new QFilter("group", QCP.equals, commonAssist.assistType));
                }
                // Each value code maps to its id set, and each pair becomes a cell (common-assist
                // key, value code) in comAssistToValueIdTable.
                Map<String, Set<Long>> detailComAssistValueMap = detailHelper.getDetailAssists(entityId,
                        comAssistToValueNumEntry.getValue(), comAssistValFilters);
                for (Entry<String, Set<Long>> detailComAssistValueEntry : detailComAssistValueMap.entrySet()) {
                    this.comAssistToValueIdTable.put(comAssistKey, detailComAssistValueEntry.getKey(),
                            detailComAssistValueEntry.getValue());
                }
            }
        }

        /* 区间范围核算 */
        for (Entry<String, Set<String>> comAssistToValRangeNumEntry : comAssistToValRangeNumMap.entrySet()) {
            String comAssistKey = comAssistToValRangeNumEntry.getKey();
            if (allCommonAssistKeys.contains(comAssistKey)) {
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                if (this.orgId != 0 && entityId != null) {
                    QFilter baseDataFilter = dealBasedataFilter(entityId, this.orgId);
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }

                }
                if (ASSISTANT_TYPE.equals(valueSourceType)) {
                    comAssistValFilters.add(new QFilter("group", QCP.equals, commonAssist.assistType));
                }
                // Range handling matches queryAssistId, except that masterid is always read and
                // the base-data filter also goes to the group-based path's sibling code queries.
                for (String comAssistRangeNumber : comAssistToValRangeNumEntry.getValue()) {
                    Set<Object> comAssistValIds = new HashSet<>(8);
                    /* 含有#号表示按组选择 */
                    boolean isNoCategory = comAssistRangeNumber.contains("#");
                    if (!isNoCategory) {
                        comAssistRangeNumber = comAssistRangeNumber.substring(1, comAssistRangeNumber.length() - 1);
                    }
                    String[] comAssistContinueNumbers = comAssistRangeNumber.split(",");
                    DataSet assistDataSet;
                    /* 没有#说明是顺序选择基础资料范围，此时直接查询就可以 */
                    if (!isNoCategory) {
                        assistDataSet = queryContinueNumber(Arrays.asList(comAssistContinueNumbers), comAssistValFilters, "masterid", entityId);
                    } else {
                        assistDataSet = AssistGroupFactory.getGroupFactoryHandle(entityId).initData(standardMap, groupMap).queryAssistValByGroup(comAssistRangeNumber, entityId);
                    }
                    if (assistDataSet == null) {
                        continue;
                    }
                    for (Row row : assistDataSet) {
                        comAssistValIds.add(row.getLong("masterid"));
                    }
                    if (CollectionUtils.isEmpty(comAssistValIds)) {
                        continue;
                    }
                    /* 范围核算获取下级值 */
                    if (!isNoCategory && detailHelper.hasParent(entityId)) {
                        Set<Object> comAssistValIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, comAssistValIds, comAssistValFilters);
                        comAssistValIds.addAll(comAssistValIdSet);
                    }
                    Set<Long> rangeComAssistIdSet = new HashSet<>(8);
                    // Every id is cast to Long, so the descendant ids returned by the helper must
                    // be Long.
                    for (Object comAssistValId : comAssistValIds) {
                        rangeComAssistIdSet.add((Long) comAssistValId);
                    }
                    // The column key is the range text with its brackets already stripped, unlike
                    // the bracketed keys in assistValRangeNumberToObjsMap.
                    this.comAssistToValRangeIdTable.put(comAssistKey, comAssistRangeNumber, rangeComAssistIdSet);
                }
            }
        }
        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_queryComAssistId comAssistToValueIdTable:" + comAssistToValueIdTable);
            log.info("ReClassNumberIDParam_queryComAssistId comAssistToValRangeIdTable:" + comAssistToValRangeIdTable);
        }
    }

    /**
     * Builds one hg DataSet per flex field from its entity, filtered by asstype equal to the flex
     * field. Value ids nested in collections are flattened first. Fewer than 1000 ids are filtered
     * in the query, 1000 or more are filtered on the DataSet afterwards, and an empty set marks
     * the flex as all-values with no value filter. For example, 1500 ids read every row of that
     * asstype, then keep the rows whose flex column is among the ids.
     */
    public void addFlexAllVal(Map<String, Set<Object>> flexToValIdsMap) {
        for (Entry<String, Set<Object>> assistEntry : flexToValIdsMap.entrySet()) {
            List<QFilter> filters = new ArrayList<>(8);
            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            QFilter typeFilter = new QFilter("asstype", QCP.equals, flex);
            filters.add(typeFilter);
            // A null value set counts as empty, so the flex becomes all-values.
            if (valIds == null) {
                valIds = new HashSet<>(8 * 16);
            }
            Set<Object> newValIds = new HashSet<>(valIds.size());
            for (Object valId : valIds) {
                if (valId instanceof Collection) {
                    newValIds.addAll((Collection) valId);
                } else {
                    newValIds.add(valId);
                }
            }
            String entityId = flexToAssistEntityMap.get(flex);
            boolean isFilterVal = newValIds.size() < 1000;
            // A flex already in flexAllVal is never value-filtered, even when ids were collected
            // for it.
            if (isFilterVal && newValIds.size() != 0 && !this.flexAllVal.contains(flex)) {
                // 值数量较少时在查询中按assval过滤
                QFilter ValFilter = new QFilter("assval", QCP.in, newValIds);
                filters.add(ValFilter);
            } else if (newValIds.size() == 0) {
                this.flexAllVal.add(flex);
            }
            // assval is selected under the flex field's own name, which is the column the DataSet
            // filter expression uses below.
            DataSet hgSet = ReClassUtils.queryDataSet(entityId, "hg, assval " + flex, filters);
            if (!isFilterVal && newValIds.size() != 0 && !this.flexAllVal.contains(flex)) {
                // 值数量较多时在结果集上过滤
                Map<String, Object> filterMap = new HashMap<>(8);
                filterMap.put("valIds", newValIds);
                hgSet = hgSet.filter(flex + " in valIds", filterMap);
            }
            this.flexToIDHgSet.put(flex, hgSet);
        }
    }

    /**
     * This can return null, and every caller checks for that before adding the filter.
     */
    private QFilter dealBasedataFilter(String entityId, long orgId) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        return qf;
    }

    /**
     * Reads dimension types for the given numbers, limited to flexid 2. For each one it records
     * the flex field, its source entity and, for valuetype "2", the assistant data group. Value
     * types "1" and "2" map to ASSISTBD. Value type "3", and any value type not listed, leaves the
     * entity null, maps to ASSISTTXT, and stores null in numberToEntityMap, which the callers
     * treat as text-valued.
     */
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap, Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
        QFilter fnumber = new QFilter("number", QCP.in, asstactTypeNumbers);
        QFilter fflexid = new QFilter("flexid", QCP.equals, 2L);
        DataSet asstactSet = queryDataSet(this.getClass().getName(), ASSIST_TYPE,
                "number,valuetype,assistanttype,valuesource,flexfield",
                new QFilter[]{fnumber, fflexid});
        for (Row row : asstactSet) {
            long assistGroupId = 0L;
            String valType = row.getString(VALUETYPE);
            String entityId = null;
            switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case ASSISTANT_TYPE:
                    entityId = "bos_assistantdata_detail";
                    assistGroupId = row.getLong("assistanttype");
                    break;
                case "3":
                    entityId = null;
                    break;
            }
            String number = row.getString("number");
            String flex = row.getString(FLEXFIELD);
            if (entityId != null) {
                this.flexToAssistEntityMap.put(flex, ASSISTBD);
            } else {
                this.flexToAssistEntityMap.put(flex, ASSISTTXT);
            }
            this.assistToFlexMap.put(number, flex);
            // Only a non-zero group id is stored. Callers unbox this value for assistant data
            // dimensions.
            if (assistGroupId != 0) {
                numberToDetailGroupMap.put(number, assistGroupId);
            }
            numberToEntityMap.put(number, entityId);
        }
    }

    /**
     * Parses "account|dim|value|dim|value..." for one formula. Account codes go to the plain or
     * range set, and each dimension value goes to one of four collections: range, document field,
     * explicit values, or all-values when blank. Format errors are recorded against acctKeyId and
     * end parsing of this formula.
     */
    private void getBatchAcctAndAssist(String acctAssistListStr, String acctKeyId) {
        // A space after each pipe keeps trailing empty segments, which String.split would drop.
        // "1001|D1|" becomes ["1001", " D1", " "] with length 3, and the blank value marks D1 as
        // all-values. Without the space it would split to length 2 and fail the pair check.
        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");
        String accountNumberStr = "";
        // 判断科目的维度是否为单数
        if (accountValues.length == 1) {
            // 只有科目编码
            accountNumberStr = accountValues[0];
        } else {
            // After the account code, the segments must come in dimension-value pairs, so their
            // count must be even.
            if ((accountValues.length - 1) % 2 != 0) {
                setErrorInfoMap(acctKeyId, -1, ResManager.loadKDString("公式科目核算维度格式错误", "ReClassNumberIDParam_0", "fi-gl-mservice", new Object[0]));
                return;
            }
            accountNumberStr = accountValues[0];
        }

        if (StringUtils.isEmpty(accountNumberStr)) {
            setErrorInfoMap(acctKeyId, -1, ResManager.loadKDString("公式科目编码不能为空", "ReClassNumberIDParam_1", "fi-gl-mservice", new Object[0]));
            return;
        }
        // Square brackets anywhere make the whole code a range such as "[1001,1002]", kept as one
        // string. Otherwise commas separate individual account codes.
        boolean isContinueAcct = isContinueNumber(accountNumberStr);
        if (!isContinueAcct) {
            /* 多科目处理 */
            String[] accts = accountNumberStr.split(",");
            this.acctNumberSet.addAll(Arrays.asList(accts));
        } else {
            /* 区间科目处理 */
            this.acctRangeNumberSet.add(accountNumberStr);
        }
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            if (StringUtils.isBlank(assistNumber)) continue;
            Set<String> vals = new HashSet<>(8 * 16);
            String rangeVals = "";
            String valStr = accountValues[i + 1].trim();
            if (!StringUtils.isBlank(valStr)) {
                // A bracketed value or one containing "#" is a range. A valuetype "3" dimension
                // rejects it and ends parsing, while the pairs before it in this formula stay
                // collected.
                if ((valStr.startsWith("[") && valStr.endsWith("]")) || valStr.contains("#")) {
                    // 区间范围核算
                    if ("3".equals(assistNumToValTypeMap.getOrDefault(assistNumber, "-1"))) {
                        setErrorInfoMap(acctKeyId, -1,
                                ResManager.loadKDString("手工核算维度不支持取范围值。", "ReClassNumberIDParam_2", "fi-gl-mservice", new Object[0]));
                        return;
                    }
                    rangeVals = valStr;
                    Set<String> rangeValNumbers = this.assistToValRangeNumbersMap.get(assistNumber) == null
                            ? new HashSet<>(8 * 16)
                            : this.assistToValRangeNumbersMap.get(assistNumber);
                    rangeValNumbers.add(rangeVals);
                    this.assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
                    /* 取原始单据上字段的核算维度 */
                } else if (valStr.contains(":")) {
                    String[] documentFieldAndPropertyVals = valStr.replaceAll(":", ",").split(",");
                    String documentField = documentFieldAndPropertyVals[0];
                    this.assistNumToDocumentFiledMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(documentField);
                    Set<String> propertyValuesSet =
                            this.assistFieldToPropertyValMap.computeIfAbsent(buildAssistAndFiledKey(new Object[]{assistNumber, documentField}, "*"),
                                    k -> new HashSet<>(16));
                    for (int j = 1; j < documentFieldAndPropertyVals.length; j++) {
                        propertyValuesSet.add(documentFieldAndPropertyVals[j].trim());
                    }
                } else {
                    // Plain comma-separated value codes are merged into the set of codes already
                    // gathered for this dimension across formulas.
                    String[] valList = valStr.split(",");
                    vals.addAll(Arrays.asList(valList));
                    Set<String> valNumbers = this.assistToValNumbersMap.get(assistNumber);
                    if (valNumbers == null) {
                        valNumbers = new HashSet<>(8 * 16);
                        valNumbers.addAll(vals);
                    } else if (valNumbers.size() == 0) {
                        continue;
                    } else {
                        valNumbers.addAll(vals);
                    }
                    this.assistToValNumbersMap.put(assistNumber, valNumbers);
                }
            } else {
                this.assistNumberAllVal.add(assistNumber);
            }
        }

    }

    /**
     * 解析ComAssitStr将各个编码按照类型各自分发
     */
    private void getBatchComAssist(String comAssistStr) {
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(comAssistStr);
        for (Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            /* 没有配置具体核算值，只有核算项目 */
            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                this.comAssistToAllValueSet.add(comAssistKey);
            } else if (valueNumberSet != null) {
                /* 区间范围取数 */
                String tempValueNumber = valueNumberSet.iterator().next();
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    Set<String> rangeValNumbers = this.comAssistToValRangeNumMap.get(comAssistKey) == null
                            ? new HashSet<>(8 * 16) : this.comAssistToValRangeNumMap.get(comAssistKey);
                    rangeValNumbers.addAll(valueNumberSet);
                    this.comAssistToValRangeNumMap.put(comAssistKey, rangeValNumbers);
                    /* 非区间范围取数 */
                } else {
                    Set<String> dispersedValNumSet = this.comAssistToValueNumMap.get(comAssistKey) == null
                            ? new HashSet<>(8 * 16) : this.comAssistToValueNumMap.get(comAssistKey);
                    dispersedValNumSet.addAll(valueNumberSet);
                    this.comAssistToValueNumMap.put(comAssistKey, dispersedValNumSet);
                }
            }
        }
    }

    private void printComAssistNumLog() {
        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToValueNumMap:" + comAssistToValueNumMap);
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToValRangeNumMap:" + comAssistToValRangeNumMap);
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToAllValueSet:" + comAssistToAllValueSet);
        }
    }


    /**
     * 封装错误信息
     *
     * @param key          公式key
     * @param type         类型
     * @param errorMessage 错误描述
     */
    private void setErrorInfoMap(String key, int type, String errorMessage) {
        Map<String, Object> message = new HashMap<>(8);
        message.put("type", type);
        message.put("v", errorMessage);
        errorInfoMap.put(key, message);
    }

    /**
     * 拼接辅助核算编码与原始单据字段的key
     */
    private String buildAssistAndFiledKey(Object[] fields, String separator) {
        return StringUtils.join(Arrays.stream(fields).toArray(), separator);
    }

    /**
     * A blank string is never a range. Otherwise the string needs both "[" and "]", in any
     * position.
     */
    private boolean isContinueNumber(String numberStr) {
        if (!StringUtils.isBlank(numberStr)) {
            return numberStr.contains("[") && numberStr.contains("]");
        }
        return false;
    }

    /**
     * 将公式中的组织、账簿类型、币别编码转换为id
     */
    private void numberToIDParam() {
        this.orgNumberToIdsMap = ReClassUtils.numbersToIds("bos_org", this.orgNumberSet, null);
        this.bookTypeNumberToIdsMap = ReClassUtils.numbersToIds("bd_accountbookstype", this.bookTypeNumberSet, null);
        this.currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", this.currencyNumberSet, null);
    }

    /**
     * 按年度收集期间编码，key：年度，value：期间编码列表
     */
    private void initPeriodFromYear(int comYear) {
        Set<Integer> yearSet = new HashSet<>(8);
        /* 从期间中获取年度信息，适配多年度取数 */
        for (String periodNumber : this.periodNumberSet) {
            String[] yearPeriodNumber = periodNumber.split(",");
            if (yearPeriodNumber.length == 2 && !StringUtils.isBlank(yearPeriodNumber[0])) {
                // A year above 1000 is taken as absolute. A smaller one is an offset from comYear,
                // so "-1,3" adds comYear-1. Each year also pulls in the year before it, so F gives
                // F and F-1. A year that is not an integer fails here.
                if (Integer.parseInt(yearPeriodNumber[0]) > 1000) {
                    yearSet.add(Integer.parseInt(yearPeriodNumber[0]));
                    yearSet.add(Integer.parseInt(yearPeriodNumber[0]) - 1);
                } else {
                    yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0]));
                    yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0]) - 1);
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("periodyear", "in", yearSet));
        // Called after orgId and bookTypeId are set; with no book the map stays empty.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        if (bookInfo == null) {
            return;
        }
        qFilters.add(new QFilter("periodtype", "=", bookInfo.getPeriodTypeId()));
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id, number, periodnumber, periodyear, isadjustperiod",
                qFilters.toArray(new QFilter[0]), "number");
        if (periodDataSet != null) {
            for (Row row : periodDataSet) {
                String periodYear = String.valueOf(row.getInteger("periodyear"));
                boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
                String periodNumber = String.valueOf(row.getInteger("periodnumber"));
                /* 期间编码不大于12的调整期间编码加T */
                if (isAdjustPeriod && Integer.parseInt(periodNumber) <= 12) {
                    periodNumber += "T";
                }
                if (this.periodFromYearMap.containsKey(String.valueOf(periodYear))) {
                    this.periodFromYearMap.get(periodYear).add(periodNumber);
                } else {
                    List<String> periodNumberList = new ArrayList<>(8);
                    periodNumberList.add(periodNumber);
                    this.periodFromYearMap.put(periodYear, periodNumberList);
                }

            }
        }
        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_periodFromYearMap : " + this.periodFromYearMap);
        }
    }

    /**
     * 生成map，核算期间key：年度,期间 id
     */
    private void queryPeriodIdByBook(int comFy, int comPeriod, String comAdjustPeriod) {
        Set<Integer> yearList = new HashSet<>(this.periodNumberSet.size());
        Set<String> periodList = new HashSet<>(this.periodNumberSet.size());
        String periodAndYearKey;
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        if (bookInfo == null) {
            return;
        }
        /* 存在负数期间的列表 */
        Map<Integer, Set<Integer>> negativePeriodMap = new HashMap<>(8 * 4);
        for (String str : this.periodNumberSet) {
            String[] yearPeriodNumber = str.split(",");
            if (yearPeriodNumber.length != 2) {
                continue;
            }
            String yearStr = yearPeriodNumber[0];
            String periodStr = yearPeriodNumber[1];
            // Period strings that AcctUtil.checkPeriodFormat rejects are skipped, as are results
            // that do not split into exactly two parts.
            if (!AcctUtil.checkPeriodFormat(periodStr)) {
                continue;
            }
            periodAndYearKey =
                    AcctUtil.dealYearAndPeriod(periodStr, comPeriod, comAdjustPeriod, yearStr, comFy, this.periodFromYearMap);
            String[] yearAndPeriod = periodAndYearKey.split("-");
            if (yearAndPeriod.length == 2) {
                yearList.add(Integer.parseInt(yearAndPeriod[0]));
                periodList.add(yearAndPeriod[1]);
            }
        }
        long periodTypeId = bookInfo.getPeriodTypeId();
        Map<Integer, Integer> yearMaxPeriodMap = new HashMap<>(8 * 4);
        DataSet periodDataSet = queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", yearList,
                periodList, periodTypeId);
        /* 不存在负数期间的处理 */
        for (Row row : periodDataSet) {
            int year = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
            if (periodNumber >= 13) {
                this.periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
                /* 期间编码大于等于13时同时存一个加T的key */
                this.periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
            } else if (isAdjustPeriod) {
                this.periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
            } else {
                this.periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
            }
            int maxPeriod = yearMaxPeriodMap.get(year) == null ? 1 : yearMaxPeriodMap.get(year);
            if (periodNumber > maxPeriod) {
                maxPeriod = periodNumber;
            }
            yearMaxPeriodMap.put(year, maxPeriod);
        }
        if (!negativePeriodMap.isEmpty()) {
            for (Entry<Integer, Set<Integer>> nEntry : negativePeriodMap.entrySet()) {
                int year = nEntry.getKey();
                Set<Integer> periodNumberSet = nEntry.getValue();
                for (Integer nperiod : periodNumberSet) {
                    if (yearMaxPeriodMap.get(year) == null) {
                        continue;
                    }
                    int maxPeriod = yearMaxPeriodMap.get(year);
                    int period = maxPeriod + nperiod;
                    if (this.periodIdsMap.get(year + "," + period) == null) {
                        continue;
                    }
                    long periodId = this.periodIdsMap.get(year + "," + period);
                    /* 负数期间以该年度最大期间为基准倒推 */
                    this.periodIdsMap.put(year + "," + nperiod, periodId);
                }
            }
        }
    }

    /**
     * Narrows the periods by type and year, and by number when numbers are given. Plain numbers up
     * to 12 match only normal periods. "T" numbers (suffix stripped) and plain numbers above 12
     * match any period with that number. For example, {"3", "12T", "13"} gives (number in {3} and
     * not adjustment) or number in {12, 13}. With null or empty numbers, every period of those
     * years is returned.
     */
    private DataSet queryPeriodByNumber(String selFields, Set<Integer> fys, Set<String> periodNumbers,
                                        long periodTypeId) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", QCP.equals, periodTypeId);
        QFilter ffy = new QFilter("periodyear", QCP.in, fys);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        /* 根据编码区分普通期间和调整期间 */
        if (periodNumbers != null && periodNumbers.size() > 0) {
            Set<Integer> adjPeriodNumbers = new HashSet<>(8);
            Set<Integer> nAdjPeriodNumbers = new HashSet<>(8);
            for (String periodStr : periodNumbers) {
                if (!periodStr.endsWith("T") && Integer.parseInt(periodStr) <= 12) {
                    nAdjPeriodNumbers.add(Integer.parseInt(periodStr));
                } else if (periodStr.endsWith("T")) {
                    adjPeriodNumbers.add(Integer.parseInt(periodStr.substring(0, periodStr.length() - 1)));
                } else {
                    adjPeriodNumbers.add(Integer.parseInt(periodStr));
                }
            }
            QFilter fperiod = null;
            if (!nAdjPeriodNumbers.isEmpty()) {
                fperiod = new QFilter("periodnumber", "in", nAdjPeriodNumbers).and(new QFilter("isadjustperiod", QCP.equals, '0'));
            }
            if (!adjPeriodNumbers.isEmpty()) {
                fperiod = fperiod == null ? new QFilter("periodnumber", "in", adjPeriodNumbers) : fperiod.or(new QFilter("periodnumber", "in", adjPeriodNumbers));
            }
            if (fperiod != null) {
                filters.add(fperiod);
            }
        }
        DataSet periodSet = queryDataSet(this.getClass().getName(), "bd_period", selFields,
                filters.toArray(new QFilter[0]));
        return periodSet;
    }

    /**
     * Resolves plain account codes and then each code range to ids within the account table and
     * the dated base-data filter, and records each account's dc value by id. Range accounts are
     * also added to acctNumberToIdsMap, so queryAcctAllLeaf later finds their leaves too.
     */
    private void queryAcctId(QFilter facctBaseData) {
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryAcctId", false);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAcctId acctNumberSet size " + this.acctNumberSet.size());
        QFilter filterAcctTable = new QFilter("accounttable", QCP.equals, this.acctTableId);
        /* 非区间范围的科目 */
        QFilter fnumbers = new QFilter("number", QCP.in, this.acctNumberSet);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(filterAcctTable);
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);
        DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", "id, number, masterid,dc", filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            this.acctNumberToIdsMap.put(number, acctId);
            this.acctMasterToDcMap.put(acctId, row.getString("dc"));
        }
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber
                + " queryAcctId acctRangeNumberSet size " + this.acctRangeNumberSet.size());
        /* 只有一个区间科目 */
        boolean isOnlyRange = this.acctRangeNumberSet.size() == 1;
        List<String> allRangeNumbers = new ArrayList<>(8 * 16);
        for (String acctRangeNumber : this.acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<>(8);
            rangFilters.add(filterAcctTable);
            rangFilters.add(facctBaseData.copy());
            if (isOnlyRange) {
                log.info("ACCT重分类取数isOnlyRange：" + facctBaseData.toString());
            }
            String key = acctRangeNumber;
            // The range text loses its first and last characters, then splits on commas. A range
            // that does not give exactly two codes yields null from queryContinueNumber and gets
            // no entry in acctRangeKeyToIdsMap.
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters,
                    "id,masterid,dc,level,number", "bd_accountview");
            if (rangeAcctSet == null) {
                continue;
            }
            Set<Long> acctIds = new HashSet<>(8 * 16);
            String cNumber = acctContinueNumbers[0];
            int cNumberLength = cNumber.length();
            for (Row row : rangeAcctSet) {
                /* 过滤结果中编码和首尾编码长度不一致的编码 */
                String number = row.getString("number");
                allRangeNumbers.add(number);
                // Range matching compares strings, so [1001,1002] also returns 100101. Only codes
                // as long as the start code are kept, which drops such deeper codes;
                // allRangeNumbers still logs every row.
                if (cNumberLength != number.length()) {
                    continue;
                }
                String dc = row.getString("dc");
                long acctId = row.getLong("id");
                acctIds.add(acctId);
                this.acctMasterToDcMap.put(acctId, dc);
                this.acctNumberToIdsMap.put(number, acctId);
            }
            // The key is the original bracketed text, as stored in acctRangeNumberSet.
            this.acctRangeKeyToIdsMap.put(key, acctIds);
        }
        watch.stop();
        log.info(watch.show());
        if (DebugTrace.enable()) {
            log.info("ACCT重分类取数acctMasterToDcMap：" + this.acctMasterToDcMap.toString());
            log.info("ACCT重分类取数acctNumberToIdsMap：" + this.acctNumberToIdsMap.toString());
            log.info("ACCT重分类取数acctRangeKeyToIdsMap：" + this.acctRangeKeyToIdsMap.toString());
        }
        if (isOnlyRange) {
            log.info("ACCT重分类取数isOnlyRange-allRangeNumbers：" + allRangeNumbers.toString());
        }
    }

    /**
     * Returns the rows whose code lies between the two codes inclusive, ordered by code. The codes
     * are compared as strings on the entity's number property, or on "number" when the entity is
     * not base data. Any list size other than two returns null.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel,
                                        String entityName) {
        if (acctNumbers == null || acctNumbers.size() != 2) {
            return null;
        }
        String acctNumber0 = acctNumbers.get(0);
        String acctNumber1 = acctNumbers.get(1);
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType) {
            BasedataEntityType baseEntityType = (BasedataEntityType) mainEntityType;
            number = baseEntityType.getNumberProperty();
        }
        QFilter filterMin = new QFilter(number, QCP.large_equals, acctNumber0);
        QFilter filterMax = new QFilter(number, QCP.less_equals, acctNumber1);
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.addAll(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        DataSet acctSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName, sel,
                filterList.toArray(new QFilter[0]), number);
        return acctSet;
    }

    /**
     * Runs the query with no ordering, so callers must not rely on row order.
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }

    /**
     * 关联季度期间的id
     * <p>
     * 区分普通期间和调整期间
     */
    private void querySeasonPeriodId(boolean isQueryAdjustPeriod) {
        Set<Integer> periodYearSet = new HashSet<>(this.periodNumberSet.size());
        for (String periodYearAndMonth : this.periodYearAndMonthSet) {
            String[] yearAndMonth = periodYearAndMonth.split(",");

            if (yearAndMonth.length == 2) {
                periodYearSet.add(Integer.parseInt(yearAndMonth[0]));
            }
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        // The book was already confirmed to exist in parseAcctFormula before this is called.
        long periodTypeId = bookInfo.getPeriodTypeId();
        DataSet dataSet = queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", periodYearSet, null, periodTypeId);

        Map<String, String> maxNoAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String, String> maxAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String, Long> maxAdjustPeriodIdMap = new HashMap<>(8);
        Map<String, Long> allPeriodIdMap = new HashMap<>(8);
        /* 获取各个年度的最大期间 */
        for (Row period : dataSet) {
            String year = period.getString("periodyear");
            String month = period.getString("periodnumber");
            Boolean isAdjustPeriod = period.getBoolean("isadjustperiod");
            Long periodId = period.getLong("id");

            /* allPeriodIdMap添加处理调整期间 */
            if (!allPeriodIdMap.containsKey(year + "," + month)
                    || (isQueryAdjustPeriod && isAdjustPeriod != null && isAdjustPeriod)) {
                allPeriodIdMap.put(year + "," + month, periodId);
            }

            /* 将普通期间和调整期间分别处理 */
            if (isAdjustPeriod != null && isAdjustPeriod) {
                /* 调整期间需要添加一个T，以跟普通期间区分 */
                allPeriodIdMap.put(year + "," + month + "T", periodId);
                // Rows arrive unordered, so the largest adjustment number per year, with its id,
                // and the largest normal number per year are tracked by comparison.
                if (!StringUtils.isBlank(maxAdjustPeriodKeyMap.get(year))
                        && Integer.parseInt(month) <= Integer.parseInt(maxAdjustPeriodKeyMap.get(year))) {
                    continue;
                }
                maxAdjustPeriodKeyMap.put(year, month);
                maxAdjustPeriodIdMap.put(year, periodId);
            } else {
                if (StringUtils.isBlank(maxNoAdjustPeriodKeyMap.get(year))
                        || Integer.parseInt(month) > Integer.parseInt(maxNoAdjustPeriodKeyMap.get(year))) {
                    maxNoAdjustPeriodKeyMap.put(year, month);
                }
            }
        }

        /* 调整期间大于最大普通期间时，最大普通期间关联到调整期间的id */
        if (isQueryAdjustPeriod) {
            for (Entry<String, String> maxAdjustPeriodKeyEntry : maxAdjustPeriodKeyMap.entrySet()) {
                String year = maxAdjustPeriodKeyEntry.getKey();
                String month = maxAdjustPeriodKeyEntry.getValue();
                String noAdjustPeriodNum = maxNoAdjustPeriodKeyMap.get(year);
                if (StringUtils.isNotBlank(noAdjustPeriodNum) && Integer.parseInt(month) > Integer.parseInt(noAdjustPeriodNum)) {
                    allPeriodIdMap.put(year + "," + noAdjustPeriodNum, maxAdjustPeriodIdMap.get(year));
                }
            }
        }

        /* 关联季度期间 */
        for (String periodYearAndMonth : this.periodYearAndMonthSet) {
            if (allPeriodIdMap.get(periodYearAndMonth) != null) {
                this.seasonPeriodIdMap.put(periodYearAndMonth, allPeriodIdMap.get(periodYearAndMonth));
            }
        }
    }

    /**
     * 查询辅助核算类型编码与核算值类型的映射
     */
    private Map<String, String> queryAssistNumToValType() {
        Map<String, String> assistNumToValTypeMap = new HashMap<>(8);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "number, valuetype", null, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            assistNumToValTypeMap.put(row.getString("number"), row.getString("valuetype"));
        }
        return assistNumToValTypeMap;
    }

    public Set<String> getOrgNumberSet() {

        return orgNumberSet;
    }

    public void setOrgNumberSet(Set<String> orgNumberSet) {
        this.orgNumberSet = orgNumberSet;
    }

    public Set<String> getBookTypeNumberSet() {
        return bookTypeNumberSet;
    }

    public void setBookTypeNumberSet(Set<String> bookTypeNumberSet) {
        this.bookTypeNumberSet = bookTypeNumberSet;
    }

    public Set<String> getCurrencyNumberSet() {
        return currencyNumberSet;
    }

    public void setCurrencyNumberSet(Set<String> currencyNumberSet) {
        this.currencyNumberSet = currencyNumberSet;
    }

    public Set<String> getPeriodNumberSet() {
        return periodNumberSet;
    }

    public void setPeriodNumberSet(Set<String> periodNumberSet) {
        this.periodNumberSet = periodNumberSet;
    }

    public Set<String> getAcctNumberSet() {
        return acctNumberSet;
    }

    public void setAcctNumberSet(Set<String> acctNumberSet) {
        this.acctNumberSet = acctNumberSet;
    }

    /**
     * Set by numberToIDParam during construction; it stays null only if that step was never
     * reached.
     */
    public Map<String, Long> getOrgNumberToIdsMap() {
        return orgNumberToIdsMap;
    }

    public void setOrgNumberToIdsMap(Map<String, Long> orgNumberToIdsMap) {
        this.orgNumberToIdsMap = orgNumberToIdsMap;
    }

    public Map<String, Long> getBookTypeNumberToIdsMap() {
        return bookTypeNumberToIdsMap;
    }

    public void setBookTypeNumberToIdsMap(Map<String, Long> bookTypeNumberToIdsMap) {
        this.bookTypeNumberToIdsMap = bookTypeNumberToIdsMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {

        return currencyNumberToIdsMap;
    }

    public void setCurrencyNumberToIdsMap(Map<String, Long> currencyNumberToIdsMap) {
        this.currencyNumberToIdsMap = currencyNumberToIdsMap;
    }

    /**
     * Despite the name, keys are account ids, each mapped to that account's dc value from
     * queryAcctId.
     */
    public Map<Long, String> getAcctMasterToDcMap() {

        return acctMasterToDcMap;
    }

    public Map<String, Long> getAcctNumberToIdsMap() {

        return acctNumberToIdsMap;
    }

    public void setAcctNumberToIdsMap(Map<String, Long> acctNumberToIdsMap) {
        this.acctNumberToIdsMap = acctNumberToIdsMap;
    }

    /**
     * When more than one period resolved and the caller's period was below 13, the caller's own
     * "year,period" key has been removed.
     */
    public Map<String, Long> getPeriodIdsMap() {

        return periodIdsMap;
    }

    public void setPeriodIdsMap(Map<String, Long> periodIdsMap) {
        this.periodIdsMap = periodIdsMap;
    }

    public long getOrgId() {

        return orgId;
    }

    public long getBookTypeId() {

        return bookTypeId;
    }

    /**
     * Stays 0 when construction stopped before any period was resolved.
     */
    public long getAcctTableId() {

        return acctTableId;
    }

    public Set<String> getAcctRangeNumberSet() {

        return acctRangeNumberSet;
    }

    public void setAcctRangeNumberSet(Set<String> acctRangeNumberSet) {
        this.acctRangeNumberSet = acctRangeNumberSet;
    }

    public Map<String, Set<String>> getAssistToValNumbersMap() {

        return assistToValNumbersMap;
    }

    public void setAssistToValNumbersMap(Map<String, Set<String>> assistToValNumbersMap) {
        this.assistToValNumbersMap = assistToValNumbersMap;
    }

    public Map<String, Set<String>> getAssistToValRangeNumbersMap() {

        return assistToValRangeNumbersMap;
    }

    public void setAssistToValRangeNumbersMap(Map<String, Set<String>> assistToValRangeNumbersMap) {
        this.assistToValRangeNumbersMap = assistToValRangeNumbersMap;
    }

    /**
     * Keys are the bracketed range texts. The values hold only accounts whose codes are as long as
     * the range's start code.
     */
    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {

        return acctRangeKeyToIdsMap;
    }

    public void setAcctRangeKeyToIdsMap(Map<String, Set<Long>> acctRangeKeyToIdsMap) {
        this.acctRangeKeyToIdsMap = acctRangeKeyToIdsMap;
    }

    /**
     * Each account maps to its immediate children, or to itself when it has none.
     */
    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {

        return acctToDirectLeafMap;
    }

    public void setAcctToDirectLeafMap(Map<Long, Set<Long>> acctToDirectLeafMap) {
        this.acctToDirectLeafMap = acctToDirectLeafMap;
    }

    /**
     * Each account maps to the leaves that passed the dated filter, or to itself when no leaf set
     * was built for it.
     */
    public Map<Long, Set<Long>> getAcctToAllLeafMap() {

        return acctToAllLeafMap;
    }

    public void setAcctToAllLeafMap(Map<Long, Set<Long>> acctToAllLeafMap) {
        this.acctToAllLeafMap = acctToAllLeafMap;
    }

    /**
     * A key with a null value means the account has no dimension items.
     */
    public Map<Long, Set<String>> getAcctToFlexsMap() {

        return acctToFlexsMap;
    }

    public void setAcctToFlexsMap(Map<Long, Set<String>> acctToFlexsMap) {
        this.acctToFlexsMap = acctToFlexsMap;
    }

    public Map<Long, String> getAcctToNumberMap() {

        return acctToNumberMap;
    }

    public void setAcctToNumberMap(Map<Long, String> acctToNumberMap) {
        this.acctToNumberMap = acctToNumberMap;
    }

    public Map<String, String> getAssistToFlexMap() {

        return assistToFlexMap;
    }

    public void setAssistToFlexMap(Map<String, String> assistToFlexMap) {
        this.assistToFlexMap = assistToFlexMap;
    }

    /**
     * Keys are "dimensionNumber*valueCode". Values are id sets from getDetailAssists, the code
     * itself for text-valued dimensions, or whatever the document-field lookup supplied.
     */
    public Map<String, Object> getassistValNumberToObjMap() {

        return assistValNumberToObjMap;
    }

    public void setassistValNumberToObjMap(Map<String, Object> assistValNumberToObjMap) {
        this.assistValNumberToObjMap = assistValNumberToObjMap;
    }

    /**
     * Keys are "dimensionNumber*rangeText", with the range text kept as written. Each value holds
     * matched ids plus their descendants for code ranges.
     */
    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {

        return assistValRangeNumberToObjsMap;
    }

    public void setassistValRangeNumberToObjsMap(Map<String, Set<Object>> assistValRangeNumberToObjsMap) {
        this.assistValRangeNumberToObjsMap = assistValRangeNumberToObjsMap;
    }

    /**
     * One DataSet per flex field, with columns hg and the value column named after the flex field.
     */
    public Map<String, DataSet> getFlexToIDHgSet() {

        return flexToIDHgSet;
    }

    public void setFlexToIDHgSet(Map<String, DataSet> flexToIDHgSet) {
        this.flexToIDHgSet = flexToIDHgSet;
    }

    public String getBookTypeNumber() {

        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getOrgNumber() {

        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Set<String> getAssistNumberAllVal() {
        return assistNumberAllVal;
    }

    public void setAssistNumberAllVal(Set<String> assistNumberAllVal) {
        this.assistNumberAllVal = assistNumberAllVal;
    }

    /**
     * Replaces the whole error map. The private three-argument form adds one message per formula
     * key.
     */
    public void setErrorInfoMap(Map<String, Map<String, Object>> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    public Map<String, Map<String, Object>> getErrorInfoMap() {
        return errorInfoMap;
    }

    /**
     * A flex field in this set had no value filter applied to its hg DataSet.
     */
    public Set<String> getFlexAllVal() {
        return flexAllVal;
    }

    public void setFlexAllVal(Set<String> flexAllVal) {
        this.flexAllVal = flexAllVal;
    }

    public Map<Long, Long> getAcctIdToMasterIdMap() {
        return acctIdToMasterIdMap;
    }

    public void setAcctIdToMasterIdMap(Map<Long, Long> acctIdToMasterIdMap) {
        this.acctIdToMasterIdMap = acctIdToMasterIdMap;
    }

    public Map<String, String> getFlexToAssistEntityMap() {
        return flexToAssistEntityMap;
    }

    public void setFlexToAssistEntityMap(Map<String, String> flexToAssistEntityMap) {
        this.flexToAssistEntityMap = flexToAssistEntityMap;
    }

    /**
     * Never filled during construction; it holds only what the setter supplies.
     */
    public Map<String, Set<Long>> getFlexsToAcctIdsMap() {
        return flexsToAcctIdsMap;
    }

    public void setFlexsToAcctIdsMap(Map<String, Set<Long>> flexsToAcctIdsMap) {
        this.flexsToAcctIdsMap = flexsToAcctIdsMap;
    }

    public Set<String> getPeriodYearAndMonthSet() {
        return periodYearAndMonthSet;
    }

    public void setPeriodYearAndMonthSet(Set<String> periodYearAndMonthSet) {
        this.periodYearAndMonthSet = periodYearAndMonthSet;
    }

    /**
     * Keys are the scope "year,period" strings that matched a period.
     */
    public Map<String, Long> getSeasonPeriodIdMap() {
        return this.seasonPeriodIdMap;
    }

    public void setSeasonPeriodIdMap(Map<String, Long> seasonPeriodIdMap) {
        this.seasonPeriodIdMap = seasonPeriodIdMap;
    }

    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        return assistFieldValToIdMap;
    }

    /**
     * Filled only when some formula uses a document-field dimension value; it comes from
     * AcctPropertyParam.
     */
    public Map<String, Set<String>> getFieldToEntryFieldMap() {
        return fieldToEntryFieldMap;
    }

    /**
     * Keys are year strings. Values are period numbers in query order, with "T" added to
     * adjustment periods numbered 12 or lower.
     */
    public Map<String, List<String>> getPeriodFromYearMap() {
        return periodFromYearMap;
    }

    public void setPeriodFromYearMap(Map<String, List<String>> periodFromYearMap) {
        this.periodFromYearMap = periodFromYearMap;
    }

    /**
     * Rows are common-assist keys, columns are value codes, and cells are the matched id sets.
     */
    public Table<String, String, Set<Long>> getComAssistToValueIdTable() {
        return comAssistToValueIdTable;
    }

    public void setComAssistToValueIdTable(Table<String, String, Set<Long>> comAssistToValueIdTable) {
        this.comAssistToValueIdTable = comAssistToValueIdTable;
    }

    /**
     * Rows are common-assist keys, columns are range texts without brackets, and cells hold the
     * matched ids plus their descendants.
     */
    public Table<String, String, Set<Long>> getComAssistToValRangeIdTable() {
        return comAssistToValRangeIdTable;
    }

    public void setComAssistToValRangeIdTable(Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        this.comAssistToValRangeIdTable = comAssistToValRangeIdTable;
    }
}
