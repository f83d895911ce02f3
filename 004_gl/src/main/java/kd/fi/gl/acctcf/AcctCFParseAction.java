/*
 * Evaluates a batch of cash-flow report formulas sent as a JSON string. It returns a JSON map from
 * each formula id to either {"v": amount, "type": 1} or an error entry. parseParam first checks
 * every formula and groups them under keys built from org, book type and period. While doing so it
 * collects the cash-flow item numbers, assist dimension values, assist groups and common dimension
 * values the formulas use. Lookup helpers then turn those numbers into ids, and for each key one
 * cash-flow query, left-joined with the assist dimension tables, is filtered and summed per
 * formula. The fields carry state between steps: getAssistNumMap fills numberGroupDetailMap before
 * getOrgAssistNumDtMap reads it, and setComAssistId fills the two common-dimension tables before
 * setCommonAssistFilter reads them.
 */
package kd.fi.gl.acctcf;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.bcmbussiness.FormulaInfo;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * Keeps state in its fields that is filled and read during a parseParam call. numberGroupDetailMap
 * is only added to, while setComAssistId replaces the two common-dimension tables on each call.
 */
public class AcctCFParseAction {

    private static final Log LOG = LogFactory.getLog( AcctCFParseAction.class );

    /**
     * Name of the cash-flow item id column in the queried cash-flow rows. It is used both in the
     * select list and in the "cfitem in (...)" filter.
     */
    private static final String CFITEM = "cfitem";

    /**
     * Column of the cash-flow rows that holds the assist group id; getCashJoinAssistSet joins it
     * to the "hg" column of each assist dimension table.
     */
    private static final String ASSGRP = "assgrp";
    /**
     * Summed for formulas of type FS.
     */
    public static final String AMOUNT = "amount";
    /**
     * Summed for formulas of type LJ. A cumulative amount needs only one period, so LJ range keys
     * collapse the start period onto the end period.
     */
    public static final String YEARAMOUNT = "yearamount";

    /**
     * Marker value number. In a formula's value list it adds an "is null" alternative to the
     * assist filter. In getOrgAssistNumDtMap it drops the value-id restriction, so the dimension
     * table keeps all values of the org.
     */
    private static final String NONE_VALUE_KEY = "None";

    // 累计
    private static final String LJ = "LJ";
    // 发生
    private static final String FS = "FS";
    /*
    * 基础资料类型字典
    */
    private static final String BASE_DATA_TYPE = "1";

    /**
     * Value type code for assistant data. getAssistNumMap records the group id of such assist
     * types, and getAccountTableToValSourceTable maps such common dimensions to the
     * "bos_assistantdata_detail_<id>" entity.
     */
    private static final String ASSISTANT_DATA_TYPE = "2";

    // 辅助资料分组编码和Id
    private Map<String, Long> numberGroupDetailMap = new HashMap<>();

    /**
     * Row key is the org number, column key is the value-source entity, and the value maps each
     * single common-dimension value number to its ids. setComAssistId replaces it and
     * setCommonAssistFilter reads it.
     */
    Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();

    /**
     * Same layout as the dispersed table, but keyed by range value numbers (those for which
     * AcctUtil.isRangeValueNumber is true).
     */
    Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();

    /**
     * 总账acctcf取数参数解析，获取总账的acctcf取数结果。取数结果形式：{"acctId":{"v":"","type":"1"}}
     * @param param：参数报文
     * @return 参数第一层key：表页公式idkey。value： 包含两个键值对，键v取值为账户的对应金额，键type取值为数据类型
     */
    public String parseParam(String param){
        // Any exception in the whole evaluation is logged with its stack text and rethrown as
        // BOSException, so callers get either a complete result string or an exception.
        try
        {
            // A fresh id that tags every log line of this call, so the data dump and filter log of
            // one request can be matched up.
            long onlyFlag = DB.genGlobalLongId();
            // The request holds "commParam" (report year, org, period, optional scopePeriod and
            // isAdjustPeriod) and "param" (formula id to a list of strings). Positions read from
            // that list are: 0 org, 1 book type, 2 item and assist string, 3 LJ or FS, 4 year, 5
            // period, and 7 an optional common dimension.
            Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast( param, Map.class );
            Map<String, Object> comParam = (Map<String, Object>) acctMap.get( "commParam" );

            //报表取数参数
            int fy = (int) comParam.get( "fy" );
            String orgNumber = (String) comParam.get( "org" );
            String adjustPeriod = ""; // 报表中T期取数参数
            int period = 0;

            //调整期参数分支
            if(comParam.get( "period" ) instanceof String){
                // A string period is the adjustment-period form and is normalised by
                // getPeriodParam; the integer period then stays 0 and only adjustPeriod is passed
                // on.
                adjustPeriod = AcctUtil.getPeriodParam( (String) comParam.get( "period" ) );
            }else{
                // The cast needs a boxed Integer here; any other numeric type in the parsed JSON
                // would make it throw, and the outer catch turns that into a BOSException.
                period = (int)comParam.get( "period" );
            }

            //公共维度过滤条件
            String comDimensionStrFormBCM = AcctUtil.getComAssistFromBCM( acctMap );

            // Main book of the request org. When the org has none, the number of the first book
            // type with account type "1" is used instead for formulas whose book type is blank.
            AccountBookInfo defbook = getMainBook( orgNumber );
            String mainBookNumber;
            if(defbook == null){
                mainBookNumber = getMainBookType();
            }else{
                mainBookNumber = defbook.getBookTypeNum();
            }

            // Formula id to parameter list. Each entry becomes one FormulaInfo, or one error entry
            // when it fails a check.
            Map<String, Object> acctFormulas = (Map<String, Object>) acctMap.get( "param" );
            // Only the key set is used later, as the list of assist type numbers to look up in
            // getAssistNumMap.
            Map<String, Map<String, Long>> assistNumValNumMap = new HashMap<>();
            // Groups formulas by query key, so all formulas that share org, book type and period
            // range are served by a single cash-flow query.
            Map<String, Set<FormulaInfo>> keyFormulaInfosMap = new HashMap<>();
            // Org number to cash-flow item number to item ids. The parse loop adds empty id sets,
            // and getCashFlowIdToAssistNum fills them with the matching leaf item ids.
            Map<String, Map<String, Set<Long>>> orgCashNumIdsMap = new HashMap<>();

            // Org number to assist type number to value number to value ids. Values start with the
            // placeholder id 0 and are resolved in getOrgAssistNumDtMap.
            Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap = new HashMap<>();
            // 存储辅助分组公式：一个组织下多个辅助项公式
            Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap = new HashMap<>();
            // 公共维度数据信息
            Table<String, String, Map<String, Set<String>>> orgComAssistNumTable = HashBasedTable.create();
            // 公共维度标准Id
            Map<String, Long> comAssistStandardMap = new HashMap<>( 8 );
            // 公共维度分组DataSet
            Map<String, DataSet> comAssistGroupMap = new HashMap<>( 8 );

            // Logs the raw request under the unique id; the period shown is the adjustment form
            // when one was given.
            LOG.info( "唯一标识：" + onlyFlag + " 总账acctcf取数参数：组织" + orgNumber + "年" + fy +
                    "月" + ( StringUtils.isNotBlank( adjustPeriod ) ? adjustPeriod : period ) + "公式参数" + param );

            // Errors are collected per formula id and merged into the result only for formulas
            // that end up without a computed value.
            Map<String, Map<String, Object>> errorInfoMap = new HashMap<>();
            // A first pass gathers every org the formulas use, so all org ids are fetched in one
            // lookup.
            Set<String> orgNumberSet = new HashSet<>( 8 );

            for(Map.Entry<String, Object> formulaEntry : acctFormulas.entrySet()) {
                List<String> formula = (List<String>) formulaEntry.getValue();
                orgNumberSet.add( StringUtils.isEmpty( formula.get(0) ) ? orgNumber : formula.get(0) );
            }
            // Orgs missing from this map fail their formulas in the main loop with a "核算组织不存在"
            // error.
            Map<String, Long> orgNumIdMap = AcctUtil.getOrgNumIdMap( orgNumberSet );

            // Shared with getPeriodTypeToYearNum so that each org and book type pair builds its
            // AccountBookInfo only once; the default book is seeded first.
            Table<String, String, AccountBookInfo> accountBookCache = HashBasedTable.create();
            if (Objects.nonNull( defbook )) {
                accountBookCache.put( orgNumber, defbook.getBookTypeNum(), defbook );
            }

            // 获取会计期间类型和具体年份的对应关系
            Map<Long, Set<Integer>> periodTypeToYearNumMap = getPeriodTypeToYearNum( orgNumber, fy, defbook, accountBookCache, acctFormulas );
            // 获取各种会计期间类型对应的具体会计期间信息
            Table<Long, String, List<String>> periodTypeToYearNumTable = AcctUtil.queryPeriodFromYear( periodTypeToYearNumMap );

            // Main pass: checks each formula, builds its query key, and registers every item,
            // assist type, value, group and common dimension it refers to.
            for (Map.Entry<String, Object> entry : acctFormulas.entrySet()) {
                // Key layout is org@bookType@startYear@startPeriod@ for a single period, plus
                // endYear@endPeriod for a period range.
                StringBuilder keySb = new StringBuilder();
                String formulaId = entry.getKey();
                List<String> formula = (List<String>) entry.getValue();
                // 为空默认组织
                String orgNum = StringUtils.isEmpty( formula.get(0) ) ? orgNumber : formula.get(0);
                // 判断组织是否存在
                if(!orgNumIdMap.containsKey( orgNum )){
                    // 组织不存在
                    AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "核算组织不存在。",
                            "CashflowServiceImpl_10", "fi-gl-mservice" ), -1 );
                    continue;
                }

                String booktypeNum;
                // A blank book type falls back to the main book type number chosen above.
                if (StringUtils.isEmpty( formula.get(1) )) {
                    booktypeNum = mainBookNumber;
                } else {
                    booktypeNum = formula.get(1);
                }
                String acctStr = formula.get(2);
                String calType = formula.get( 3 );

                // Only LJ and FS are accepted; any other type records an error and the formula is
                // skipped.
                if (StringUtils.isEmpty( calType ) || ( !LJ.equals( calType ) && !FS.equals( calType ) )) {
                    AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "公式取数类型设置错误，只能是'LJ'或者'FS'",
                            "CashflowServiceImpl_1", "fi-gl-mservice" ), -1 );
                    continue;
                }
                // These stay "0" when no branch below sets them.
                String startPeriod = "0";
                String endPeriod = "0";
                int startYear = 0;
                String periodParam = AcctUtil.getPeriodParam( formula.get( 5 ) );
                List<String> scopePeriod = (List<String>) comParam.get( "scopePeriod" );
                // Because && binds tighter than ||, the single-period branch runs when the formula
                // has a non-blank, non-zero period, or when the request has no scope period.
                // Otherwise the report's period range is used.
                if (StringUtils.isNotBlank( periodParam ) && !"0".equals( periodParam ) || scopePeriod == null || scopePeriod.isEmpty()) {
                    AccountBookInfo book;
                    // 获取核算账簿
                    if (Objects.nonNull( accountBookCache.get( orgNum, booktypeNum ) )) {
                        book = accountBookCache.get( orgNum, booktypeNum );
                    } else {
                        book = new AccountBookInfo( orgNum, booktypeNum );
                        accountBookCache.put( orgNum, booktypeNum, book );
                    }
                    Map<String, List<String>> periodNumberFromYearMap = new HashMap<>();
                    if (Objects.nonNull( book )) {
                        // The period numbers available for each year under this book's period
                        // type. dealYearAndPeriod uses them to resolve the relative period.
                        periodNumberFromYearMap = periodTypeToYearNumTable.row( book.getPeriodTypeId() );
                    }

                    // A malformed period on the formula records an error and skips the formula.
                    if (!AcctUtil.checkPeriodFormat( periodParam )) {
                        AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "公式期间设置错误。",
                                "CashflowServiceImpl_9", "fi-gl-mservice" ), -1 );
                        continue;
                    }
                    // A negative offset cannot be combined with a multi-period scope range, so
                    // such formulas are rejected.
                    if (CollectionUtils.isNotEmpty( scopePeriod ) && periodParam.startsWith( "-" )
                            && scopePeriod.size() > 1) {
                        // 期间范围取数时不支持设置偏移量
                        AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射",
                                "ReClassNumberIDParam_3", "fi-gl-mservice" ), -1 );
                        continue;
                    }

                    // 获取年度+会计期间和对应的会计期间类型
                    String yearAndPeriodKey = AcctUtil.dealYearAndPeriod( periodParam, period, adjustPeriod, formula.get( 4 ), fy, periodNumberFromYearMap );
                    // The resolved value has the form "year-period". Any other shape leaves
                    // startYear 0 and startPeriod "0".
                    String[] yearAndPeriod = yearAndPeriodKey.split( "-" );
                    if (yearAndPeriod.length == 2) {
                        startYear = Integer.parseInt( yearAndPeriod[0] );
                        startPeriod = yearAndPeriod[1];
                    }
                    // 校验取出数据的合法性
                    if (!AcctUtil.checkPeriodFormat( startPeriod )) {
                        // The resolved period is checked again, because the offset arithmetic can
                        // produce a value that the format check rejects.
                        AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "公式期间设置错误。",
                                "CashflowServiceImpl_9", "fi-gl-mservice" ), -1 );
                        continue;
                    }
                    // A single-period key has no end part, so the key loop later uses the start
                    // period id as the end as well.
                    endPeriod = startPeriod;

                    // For example org O1, book type B1, year Y and period 5 give the key
                    // "O1@B1@Y@5@".
                    keySb.append( orgNum ).append( "@" );
                    keySb.append( booktypeNum ).append( "@" );
                    keySb.append( startYear ).append( "@" ).append( startPeriod ).append( "@" );
                } else if (CollectionUtils.isNotEmpty( scopePeriod ) && periodParam.startsWith( "-" )) {
                    // 期间范围取数时不支持设置偏移量
                    AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射",
                            "ReClassNumberIDParam_3", "fi-gl-mservice" ), -1 );
                } else {
                    // 设置期间范围时，会使用表页期间范围
                    startPeriod = String.valueOf( scopePeriod.get( 0 ) );
                    // scopePeriod holds the start and end period of the report page, in that
                    // order.
                    endPeriod = String.valueOf( scopePeriod.get( 1 ) );
                    // A non-blank, non-zero year on the formula overrides the report year. Both
                    // ends of the range use the same year.
                    if (StringUtils.isNotBlank( formula.get( 4 ) ) && !"0".equals( formula.get( 4 ) )) {
                        startYear = Integer.parseInt( formula.get( 4 ) );
                    } else {
                        startYear = fy;
                    }
                    // A range never spans two years, so the end year is a copy of the start year.
                    final int endYear = startYear;
                    // Because yearamount is cumulative, an LJ formula only needs the end period.
                    // For example scope [3, 5] with LJ gives "O1@B1@Y@5@Y@5", while FS gives
                    // "O1@B1@Y@3@Y@5".
                    if ("LJ".equals( formula.get( 3 ) )) {
                        // lj时期间范围只保留终点值
                        startPeriod = endPeriod;
                    }

                    // The six-segment form is what makes the key loop look up the end period
                    // through getPeriodIdWithAdjustPeriod.
                    keySb.append( orgNum ).append( "@" );
                    keySb.append( booktypeNum ).append( "@" );
                    keySb.append( startYear ).append( "@" ).append( startPeriod ).append( "@" );
                    keySb.append( endYear ).append( "@" ).append( endPeriod );
                }
                // Adjustment periods ending in "T" are exempt. Otherwise a period number of zero
                // or less records an error, but the formula is still registered.
                if (!startPeriod.endsWith( "T" ) && !endPeriod.endsWith( "T" ) && ( Integer.parseInt( startPeriod ) <= 0
                        || Integer.parseInt( endPeriod ) <= 0 )) {
                    AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "期间负数不能跨度两年。",
                            "CashflowServiceImpl_7", "fi-gl-mservice" ), -1 );
                }

                //获取公共维度过滤条件：取值优先级：表页设置的公共维度 > 界面设置的公共维度
                String comAssistStr = comDimensionStrFormBCM;
                // The common dimension on the report page (position 7) takes priority over the one
                // set on the request.
                if (formula.size() > 7 && StringUtils.isNotBlank( formula.get( 7 ) )) {
                    comAssistStr = formula.get( 7 );
                }
                // 公共维度
                Map<String, Set<String>> comAssistKeyToNumMap = new HashMap<>( 8 );
                if (StringUtils.isNotBlank( comAssistStr )) {
                    // Only well-formed strings are parsed into a common-dimension key to
                    // value-number map; a malformed string records an error and leaves the map
                    // empty.
                    if (AcctUtil.checkComAssistFormat( comAssistStr, Boolean.FALSE )) {
                        comAssistKeyToNumMap = AcctUtil.parseComAssistStr( comAssistStr );
                        // Numbers are merged per org and book type, so setComAssistId can resolve
                        // all common-dimension values of that pair in one batch.
                        Map<String, Set<String>> allComAssistKeyToNumMap = orgComAssistNumTable.get(
                                orgNum, booktypeNum );
                        if (allComAssistKeyToNumMap != null) {
                            for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
                                Set<String> allComAssistNumSet = allComAssistKeyToNumMap.computeIfAbsent(
                                        comAssistKeyToNumEntry.getKey(), k -> new HashSet<>( 8 ) );
                                allComAssistNumSet.addAll( comAssistKeyToNumEntry.getValue() );
                            }
                        } else {
                            orgComAssistNumTable.put( orgNum, booktypeNum, comAssistKeyToNumMap );
                        }
                    } else {
                        // 公共维度格式不正确
                        AcctUtil.setErrorMessage( errorInfoMap, formulaId, ResManager.loadKDString( "公共维度格式不正确。",
                                "CashflowServiceImpl_8", "fi-gl-mservice" ), -1 );
                    }
                }

                // The key may be incomplete when an earlier check recorded an error without
                // skipping, but the formula is still grouped under it.
                String key = keySb.toString();
                FormulaInfo info = new FormulaInfo( formula, key, formulaId, comAssistKeyToNumMap );
                Set<FormulaInfo> infos = keyFormulaInfosMap.computeIfAbsent( key, e -> new HashSet<>() );
                infos.add( info );
                // The string is split on "|": index 0 is the cash-flow item number, odd indexes
                // are assist type numbers, and each even index after 0 holds the values of the
                // assist type just before it. For example "CF1|A1|v1,v2|A2|S1#G1" gives item CF1,
                // values v1 and v2 for A1, and group G1 of standard S1 for A2.
                String[] acctStrs = acctStr.split( "\\|" );
                Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.computeIfAbsent( orgNum, e -> new HashMap<>() );
                Map<String, Set<Long>> valNumIdMap = null;
                Map<String, Map<String, Map<String, Set<String>>>> groupNumAndGroupIdMap = orgAssistGroupMap.computeIfAbsent( orgNum, e -> new HashMap<>() );
                Map<String, Map<String, Set<String>>> groupIdMap = null;

                // The value element reuses valNumIdMap and groupIdMap from the last non-empty
                // assist type element, so the order of elements matters.
                for (int i = 0; i < acctStrs.length; i++) {
                    if (i == 0) {
                        String itemNum = acctStrs[0];
                        if (!StringUtils.isEmpty( itemNum )) {
                            Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent( orgNum, e -> new HashMap<>() );
                            // The item number is registered with an empty id set, which
                            // getCashFlowIdToAssistNum fills later.
                            cashNumIdsMap.computeIfAbsent( itemNum, e -> new HashSet<>() );
                        }
                    } else if (i % 2 == 0) {
                        if (!StringUtils.isEmpty( acctStrs[i] )) {
                            String[] valueStrings = acctStrs[i].split( "#" );
                            switch (valueStrings.length) {
                                case 1:
                                    String[] assgrps = valueStrings[0].split( "," );
                                    // Values that appear before any assist type are dropped
                                    // because no target map is set yet.
                                    if (valNumIdMap != null) {
                                        // A single set holding placeholder id 0 is shared by all
                                        // listed members. getOrgAssistNumDtMap replaces it for
                                        // each member number that resolves to real ids.
                                        Set<Long> valIds = new HashSet<>( 8 );
                                        // 先放入0对应异常数据
                                        valIds.add( 0L );
                                        for (String assgrp : assgrps) {
                                            valNumIdMap.put( assgrp, valIds );
                                        }

                                    }
                                    break;
                                case 2:
                                    // A value of the form "standard#g1,g2" selects members by
                                    // group: the part before "#" is the group standard number and
                                    // the part after it is the list of group numbers.
                                    String groupStandard = valueStrings[0];
                                    String groupString = valueStrings[1];
                                    if (groupIdMap != null) {
                                        Map<String, Set<String>> groupMap = groupIdMap.computeIfAbsent( groupStandard, e -> new HashMap<>() );
                                        final String[] groups = groupString.split( "," );
                                        for (String group : groups) {
                                            // The member set of each group starts empty;
                                            // setOrgAssistMapByGroup fills it with member numbers.
                                            groupMap.put( group, new HashSet<>() );
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if (!StringUtils.isEmpty( acctStrs[i] )) {
                            // Registers the assist type so that getAssistNumMap looks it up.
                            assistNumValNumMap.put( acctStrs[i], new HashMap<>() );
                            // Both maps are created together for the org and assist type, which
                            // setOrgAssistMapByGroup relies on when it writes members under the
                            // same keys.
                            valNumIdMap = assistNumAndValNumIdMap.computeIfAbsent( acctStrs[i], e -> new HashMap<>() );
                            groupIdMap = groupNumAndGroupIdMap.computeIfAbsent( acctStrs[i], e -> new HashMap<>() );
                        }
                    }
                }
            }
            // Logs which formula ids share each query key.
            printKeyToFormulaLog( keyFormulaInfosMap );

            //获取辅助项的维度字段、维度对应表字段（基础资料、辅助资料）
            Map<String, String[]> assistNumMap = getAssistNumMap( assistNumValNumMap );
            // Filled by getCashFlowIdToAssistNum with each (org number, item number) pair's
            // direction code; the key loop reads it to decide whether outflows are negated.
            Table<String, String, String> cashFlowDirectionTable = HashBasedTable.create();
            // Also fills the item ids in orgCashNumIdsMap. The returned map takes each leaf item
            // id to the assist type numbers configured on it.
            Map<Long, Set<String>> cashFlowIdToAssistNumMap = getCashFlowIdToAssistNum( orgNumIdMap, orgCashNumIdsMap, cashFlowDirectionTable );

            // 设置辅助项分组公式
            setOrgAssistMapByGroup( orgAssistGroupMap, orgAssistMap, assistNumMap );

            // 获取项目维表的数据
            Map<String, Map<String, DataSet>> orgAssistNumDtMap = getOrgAssistNumDtMap( orgAssistMap, orgNumIdMap, assistNumMap );

            // Only book types that carry common dimensions are looked up, so other book types get
            // id 0 in the key loop.
            Map<String, Long> bookTypeNumToIdMap = queryBookTypeNumToId( orgComAssistNumTable.columnKeySet() );
            // Account table ids come from both the current book and book versions, so every table
            // a period might use has its common-dimension sources loaded.
            Table<String, String, Set<Long>> orgAndBookTypeToIdTable = getOrgAndBookTypeToAccountTableId( orgNumIdMap, bookTypeNumToIdMap,
                    orgComAssistNumTable );
            Set<Long> allAccountTableIdSet = new HashSet<>( 8 );
            orgAndBookTypeToIdTable.values().forEach( allAccountTableIdSet::addAll );
            // Account table id to comassist field name to value-source entity. It decides which
            // common-dimension columns exist for a key and how their values are resolved.
            Table<Long, String, String> accountTableToValSourceTable = getAccountTableToValSourceTable( allAccountTableIdSet );
            // Must run before the key loop, because setCommonAssistFilter reads the two tables it
            // assigns.
            setComAssistId( orgComAssistNumTable, orgNumIdMap, comAssistStandardMap, comAssistGroupMap,
                    orgAndBookTypeToIdTable, accountTableToValSourceTable );

            // 判断是否获取调整期数据，默认为true，如果isAdjustPeriod传true，就不需要调整期数据
            boolean isQueryAdjustPeriod = ( comParam.get( "isAdjustPeriod" ) == null ) ? true : !(boolean) comParam.get( "isAdjustPeriod" );
            // 获取凭证分录数据
            CashFlowQueryExecutor cashFlowQueryExecutor = CashFlowQueryExecutor.getInstance();

            // Base select list "cfitem,assgrp,yearamount,amount"; each key appends the
            // common-dimension fields of its account table. isQueryAdjustPeriod, set above, is
            // true when isAdjustPeriod is missing or false, and is only used for range end
            // periods.
            StringBuilder selectedFiles = new StringBuilder();
            selectedFiles.append( CFITEM ).append( ',' ).append( ASSGRP ).append( ',' )
                    .append( YEARAMOUNT ).append( ',' ).append( AMOUNT );

            // Formula id to result entry. It is filled by getResultMap and completed with errors
            // after each key.
            Map<String, Map<String, Object>> resultMap = new HashMap<>( acctFormulas.size() );
            // 按分组对公式进行取数
            for (Map.Entry<String, Set<FormulaInfo>> entry : keyFormulaInfosMap.entrySet()) {

                // One cash-flow query per key; every formula under the key filters a copy of that
                // query's result.
                String key = entry.getKey();
                // 组织编码1@会计账簿编码2@具体年份3@具体会计期间4@终止年度5@终止期间6
                String[] keysplits = key.split( "@" );
                String orgNum = keysplits[0];
                String booktypeNum = keysplits[1];
                AccountBookInfo book;
                // Reuses the default book when org and book type match it; any other pair gets a
                // new AccountBookInfo.
                if (orgNum.equals( orgNumber ) && defbook != null && defbook.getBookTypeNum().equals( booktypeNum )) {
                    book = defbook;
                } else {
                    book = new AccountBookInfo( orgNum, booktypeNum );
                }
                if (book != null) {
                    // Assist value ids for this org, already resolved by getOrgAssistNumDtMap.
                    Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.get( orgNum );
                    // 期初期间
                    long startPeriodId = getPeriodId( Integer.parseInt( keysplits[2] ), keysplits[3], book.getPeriodTypeId() );
                    // 期末期间（只有期间范围取数时，才会有终止年度和终止期间）
                    long endPeriodId = startPeriodId;
                    // Only range keys have more than four segments; their end period is looked up
                    // with the adjustment-period rules.
                    if (keysplits.length > 4) {
                        endPeriodId = getPeriodIdWithAdjustPeriod( Integer.parseInt( keysplits[4] ), keysplits[5],
                                book.getPeriodTypeId(), isQueryAdjustPeriod );
                    }

                    // 通过orgid,bookType和endPeriodId获取account表Id
                    long orgId = orgNumIdMap.get( orgNum );
                    // 0 when the book type had no common dimensions and was not looked up.
                    long bookTypeId = bookTypeNumToIdMap.get( booktypeNum ) == null ? 0L : bookTypeNumToIdMap.get( booktypeNum );
                    // The account table in force at the end period decides which comassist columns
                    // are selected and filtered.
                    long accountTableId = AccSysUtil.getCurPeriodAccountTableId( orgId, bookTypeId, endPeriodId );

                    // 公共维度
                    Map<String, String> comAssistKeyToValSourceMap = accountTableToValSourceTable.row( accountTableId );
                    // Every common-dimension field with a known value source is added to the
                    // select list, so its filter can refer to it.
                    Set<String> comAssistKeySet = comAssistKeyToValSourceMap.keySet();
                    StringBuilder curSelectFields = new StringBuilder();
                    curSelectFields.append( selectedFiles );
                    for (String comAssistKey : comAssistKeySet) {
                        curSelectFields.append( "," ).append( comAssistKey );
                    }
                    // Rows of all cash-flow items the org uses in any formula, with one extra
                    // column per assist type joined in.
                    DataSet cashSet = getCashJoinAssistSet( cashFlowQueryExecutor, curSelectFields.toString(), book, startPeriodId,
                            endPeriodId, orgCashNumIdsMap, orgAssistNumDtMap, orgAssistMap, orgNum );
                    // for debug
                    dumpDataSet( onlyFlag, cashSet.copy(), key );
                    // for debug
                    List<String> filterListLog = new ArrayList<>();
                    // Formulas under the key each get their own filter and sum over a copy of the
                    // shared cash-flow rows.
                    for (FormulaInfo info : entry.getValue()) {
                        String calType = info.getCalType();
                        String sumField = null;
                        // LJ sums yearamount and FS sums amount; the else branch only guards the
                        // calType value read back from FormulaInfo.
                        if (LJ.equals( calType )) {
                            sumField = YEARAMOUNT;
                        } else if (FS.equals( calType )) {
                            sumField = AMOUNT;
                        } else {
                            continue;
                        }
                        // Builds the filter parts for the item, the assist values and the common
                        // dimensions. Errors found along the way are recorded in errorInfoMap.
                        Tuple2<Boolean, List<String>> tuple = getFormulaListFilters( info, orgCashNumIdsMap.get( orgNum ), assistNumMap,
                                assistNumAndValNumIdMap, errorInfoMap, orgAssistGroupMap.get( orgNum ), comAssistKeyToValSourceMap, cashFlowIdToAssistNumMap );
                        // t1 is true when the item or a listed assist value could not be resolved;
                        // the formula then keeps only its error entry.
                        if (tuple.t1) {
                            // 异常
                            continue;
                        }
                        List<String> filters = tuple.t2;
                        if (filters.isEmpty()) {
                            continue;
                        }
                        // Direction code of the formula's cash-flow item, loaded by
                        // getCashFlowIdToAssistNum.
                        String direction = cashFlowDirectionTable.get( orgNum, info.getCashItemNum() );

                        // The filter parts are joined with " and ". For example "cfitem in (11,
                        // 12) and (f1 in (0, 101))".
                        String filterStr = getDataSetFilterstr( filters );
                        DataSet bcmBalSet = null;
                        // For direction "b", rows whose own direction is 'o' are negated, so the
                        // sum is a net figure. For example inflow 100 and outflow 30 give 70.
                        if (direction.equals( "b" )) {
                            String sumStr = "case when direction='o' then " + sumField + " * (-1) else " + sumField + " end";
                            // groupBy() with no fields reduces the filtered rows to a single total
                            // row, which is renamed to value and tagged with the formula id.
                            bcmBalSet = cashSet.copy().filter( filterStr ).groupBy().sum( sumStr, sumField ).finish().select( sumField + " value" ).addField( "'" + info.getFormulaId() + "'",
                                    "formulaid" );
                        } else {
                            bcmBalSet = cashSet.copy().filter( filterStr ).groupBy().sum( sumField ).finish().select( sumField + " value" )
                                    .addField( "'" + info.getFormulaId() + "'", "formulaid" );
                        }
                        filterListLog.add( filterStr );
                        // Adds the total to the formula's entry and closes the summed DataSet.
                        getResultMap( bcmBalSet, resultMap );
                    }
                    // for debug
                    dumpFilterLog( onlyFlag, key, filterListLog.toString() );

                    // Errors are copied only into entries that are still empty, so a computed
                    // value wins over an error. Repeating this after every key has no further
                    // effect once an entry is filled.
                    for (Map.Entry<String, Map<String, Object>> errorEntry : errorInfoMap.entrySet()) {
                        String acctKeyId = errorEntry.getKey();
                        Map<String, Object> acctValMap = resultMap.computeIfAbsent( acctKeyId, e -> new HashMap<>() );
                        if (acctValMap.isEmpty()) {
                            acctValMap.putAll( errorEntry.getValue() );
                        }
                    }
                }
            }
            // The result is serialised once, after all keys have been processed.
            String resultStr = JSONUtils.toString( resultMap );
            LOG.info( "总账acctcf取数结果：" + resultStr );
            return resultStr;
        }
        catch (Exception e)
        {
            // The log message is localised, and the exception is wrapped rather than swallowed.
            LOG.info( ResManager.loadKDString( "总账acctcf重分类取数异常信息：",
                    "AcctBalParseAction_7", "fi-gl-mservice" ) + GLUtil.printError( e ) );
            throw new BOSException( e );
        }
    }

    /**
     * Resolves a relative period. Blank counts as "0", and a value of zero or less is added to
     * comPeriod. For example "-2" with comPeriod 5 gives 3, and a blank value gives comPeriod
     * itself. Positive values are returned unchanged.
     */
    public int dealPeriod(String periodStr, int comPeriod){
        periodStr = StringUtils.isBlank( periodStr ) ? "0" : periodStr;
        if(periodStr == null){
            return 0;
        }
        int period = Integer.parseInt( periodStr );
        if(period <= 0){
            period = period + comPeriod;
        }
        return period;
    }

    /**
     * Resolves a relative year. Values up to 1000 are offsets added to comFy, and a larger value
     * is kept as an absolute year. A period in (-12, 0] then moves the year back by one. For
     * example yearStr "0", comFy Y and period 0 give Y-1.
     */
    public int dealYear(String yearStr, int comFy, int period){
        yearStr = StringUtils.isBlank( yearStr ) ? "0" : yearStr;
        int year = Integer.parseInt( yearStr );
        if(year <= 1000){
            year = year + comFy;
        }
        if(period > -12 && period <= 0){
            year = year - 1;
        }
        return year;
    }

    /**
     * 打印acctcf的查询返回的结果。
     *
     * @param onlyFlag
     * @param ds
     */
    private void dumpDataSet(long onlyFlag, DataSet ds, String key) {
        // Walks the DataSet's iterator to the end, which is why the caller passes a copy. The log
        // line holds a header, the column aliases separated by commas, and then each row's values.
        int cols = ds.getRowMeta().getFieldCount();
        StringBuilder cashFlowLog = new StringBuilder();
        cashFlowLog.append(ResManager.loadKDString("唯一标识：","dumpDataSet_1","fi-gl-mservice"));
        cashFlowLog.append(onlyFlag);
        cashFlowLog.append(ResManager.loadKDString(" acctcf现金流量数据：key值","dumpDataSet_2","fi-gl-mservice"));
        cashFlowLog.append(key);
        cashFlowLog.append(';');
        cashFlowLog.append(cols);
        cashFlowLog.append(ResManager.loadKDString("列;","dumpDataSet_3","fi-gl-mservice"));
        for (int i = 0; i < cols; i++) {
            cashFlowLog.append(ds.getRowMeta().getFieldAlias(i));
            cashFlowLog.append(",");
        }
        // Removes the trailing comma after the last alias.
        cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
        cashFlowLog.append(";");

        Iterator<Row> iter = ds.iterator();
        while(iter.hasNext()) {
            Row row = iter.next();
            for(int i=0; i< cols; i++) {
                Object obj = row.get(i);
                cashFlowLog.append(obj);
                cashFlowLog.append(',');
            }
            // Removes the trailing comma after the row's last value.
            cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
            cashFlowLog.append("/t");
        }

        LOG.info(cashFlowLog.toString());
    }


    /**
     * 打印总账acctcf的公式对应的过滤条件。
     * @param onlyFlag 唯一标识
     * @param key  key组织编码1@会计账簿编码2@具体年份3@具体会计期间4@终止年度5@终止期间6
     * @param filterStr  过滤条件
     */
    private void dumpFilterLog(long onlyFlag, String key, String filterStr) {
        // Logs, under the request's unique id, the filter string of every formula evaluated for
        // one key.
        LOG.info("唯一标识：" + onlyFlag + " acctcf现金流量数据：key值" + key + ";各个公式过滤条件：" + filterStr);
    }

    /**
     * 将dataSet的取数结果按公式id汇总结果
     * acctBalMap(key公式id,科目金额结果集):"funcType":"","value":""
     *
     * @param dataSet
     * @param resultMap
     */
    private void getResultMap(DataSet dataSet, Map<String, Map<String, Object>> resultMap) {
        // Each row holds one formula's total. Null totals are skipped, so a formula whose filter
        // matched no rows gets no value entry here.
        for (Row row : dataSet) {
            String acctKeyId = row.getString( "formulaid" );
            BigDecimal value = row.getBigDecimal( "value" );
            if (value != null) {
                Map<String, Object> acctValMap = resultMap.computeIfAbsent( acctKeyId, e -> new HashMap<>() );
                // The first value creates the entry with type 1. Later values for the same formula
                // are added to it, but only while "v" is a BigDecimal.
                if (acctValMap.isEmpty()) {
                    acctValMap.put( "v", value );
                    acctValMap.put( "type", 1 );
                } else {
                    Object cur = acctValMap.get( "v" );
                    if (cur instanceof BigDecimal) {
                        BigDecimal resultVal = value.add( (BigDecimal) cur );
                        acctValMap.put( "v", resultVal );
                    }
                }
            }
        }
        // The DataSet is closed once it has been read.
        dataSet.close();
    }

    /**
     * 通过现金流量项目校验公共维度维度和凭证分录维度
     * @param orgNumIdMap
     * @param orgCashNumIdsMap
     * @param cashFlowDirectionTable
     * @return
     */
    private Map<Long, Set<String>> getCashFlowIdToAssistNum( Map<String, Long> orgNumIdMap, Map<String, Map<String, Set<Long>>> orgCashNumIdsMap, Table<String, String, String> cashFlowDirectionTable ) {
        // Leaf cash-flow item id to the assist type numbers configured on it. It is filled from
        // every leaf item visible to each org, not only the leaf items that the formulas refer to.
        Map<Long, Set<String>> cashFlowIdToAssistNumMap = new HashMap<>( 8 );

        for (Map.Entry<String, Long> entry : orgNumIdMap.entrySet()) {
            String orgNumber = entry.getKey();
            long orgId = entry.getValue();
            // cashItemNum:cashItemIds
            Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get( orgNumber );
            // Orgs whose formulas named no cash-flow item are skipped.
            if (cashNumIdsMap == null) {
                continue;
            }
            // The base-data filter limits items to those the org is allowed to use.
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter( "gl_cashflowitem", orgId );
            QFilter[] qfs = { qids, new QFilter( "number", "in", cashNumIdsMap.keySet() ) };

            Map<String, String> numToLongNumMap = new HashMap<>( 8 );
            Map<String, Integer> numToLevelMap = new HashMap<>( 8 );
            // First query, limited to the formula item numbers: records each number's long number,
            // level and direction for the matching step below.
            try (DataSet dt = QueryServiceHelper.queryDataSet( this.getClass().getName(), "gl_cashflowitem",
                    "longnumber, number, level, direction", qfs, null )) {
                while (dt.hasNext()) {
                    Row row = dt.next();
                    numToLongNumMap.put( row.getString( "number" ), row.getString( "longnumber" ) );
                    numToLevelMap.put( row.getString( "number" ), row.getInteger( "level" ) );
                    cashFlowDirectionTable.put( orgNumber, row.getString( "number" ), row.getString( "direction" ) );
                }
            }
            // 1.查询叶子节点的维度维表信息,并与公式中的数据进行比较，包括节点包括关系，节点相等关系 2.设置对应的现金流量项目功能类型
            QFilter leafFilter = new QFilter( "isleaf", "=", "1" );
            // Second query: every leaf item of the org. There is one row per assist entry, so the
            // same id can appear several times with different assist types.
            try (DataSet dt = QueryServiceHelper.queryDataSet( this.getClass().getName(), "gl_cashflowitem",
                    "longnumber, id, assistentry.asstypeid.number assistnumber, level", new QFilter[] { qids, leafFilter }, null )) {
                while (dt.hasNext()) {
                    Row row = dt.next();

                    Set<String> assistNumSet = cashFlowIdToAssistNumMap.computeIfAbsent( row.getLong( "id" ), k -> new HashSet<>() );
                    assistNumSet.add( row.getString( "assistnumber" ) );

                    // Each formula item number is compared against the current leaf row.
                    for (Map.Entry<String, Set<Long>> cashNumIdsEntry : cashNumIdsMap.entrySet()) {
                        String assistNum = cashNumIdsEntry.getKey();
                        String longNumber = numToLongNumMap.get( cashNumIdsEntry.getKey() );
                        int level = numToLevelMap.getOrDefault( assistNum, 0 );
                        String rowLongNumber = row.getString( "longnumber" );
                        int rowLevel = row.getInteger( "level" );
                        // A leaf belongs to a formula item when its long number equals the item's
                        // own, or starts with it at a deeper level. For example an item with long
                        // number "01.02" at level 2 takes in the leaf "01.02.03" at level 3.
                        if (longNumber != null && ( rowLongNumber.equals( longNumber ) || rowLongNumber.startsWith( longNumber ) && rowLevel > level )) {
                            // Item numbers that match no leaf keep an empty id set, which
                            // getFormulaListFilters reports as an item error.
                            Set<Long> valueIdSet = cashNumIdsMap.computeIfAbsent( assistNum, k -> new HashSet<>() );
                            valueIdSet.add( row.getLong( "id" ) );
                        }
                    }

                }
            }
        }
        return cashFlowIdToAssistNumMap;
    }

    /**
     * 获取辅助项的维度字段、维度对应表字段（基础资料、辅助资料）
     * @param assistNumValNumMap
     * @return
     */
    private Map<String, String[]> getAssistNumMap( Map<String, Map<String, Long>> assistNumValNumMap ) {
        // Assist type number to {flexfield, valuesource}. Index 0 is the column that holds the
        // dimension value in cash-flow rows, and index 1 is the entity the values come from.
        // Numbers that are not found are left out, and later steps skip them.
        Map<String, String[]> assistNumMap = new HashMap<>();

        try (DataSet dt = QueryServiceHelper.queryDataSet( this.getClass().getName(), "bd_asstacttype",
                "number,valuetype,assistanttype,valuesource,flexfield",
                new QFilter( "number", "in", assistNumValNumMap.keySet() ).toArray(), null, -1 )) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                String number = row.getString( "number" );
                String valType = row.getString( "valuetype" );
                // For assistant-data assist types, the group id is kept so that value lookups can
                // be limited to that group.
                if (ASSISTANT_DATA_TYPE.equals( valType )) {
                    numberGroupDetailMap.put( number, row.getLong( "assistanttype" ) );
                }
                assistNumMap.put( number, new String[] { row.getString( "flexfield" ), row.getString( "valuesource" ) } );
            }
        }

        return assistNumMap;
    }

    /**
     * 获取各种辅助项对应维表
     * @param orgAssistMap
     * @param orgNumIdMap
     * @param assistNumMap
     * @return
     */
    private Map<String, Map<String, DataSet>> getOrgAssistNumDtMap( Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, Map<String, Long> orgNumIdMap, Map<String, String[]> assistNumMap ) {
        // Org number to assist type number to a DataSet of (hg, value id) pairs.
        // getCashJoinAssistSet joins these onto the cash-flow rows.
        Map<String, Map<String, DataSet>> orgAssistNumDtMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Set<Long>>>> entry : orgAssistMap.entrySet()) {
            String orgNum = entry.getKey();
            Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.computeIfAbsent( orgNum, e -> new HashMap<>() );
            Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = entry.getValue();
            long orgId = orgNumIdMap.get( orgNum );
            for (Map.Entry<String, Map<String, Set<Long>>> assistNumAndValNumIdMapEntry : assistNumAndValNumIdMap.entrySet()) {
                String assistNum = assistNumAndValNumIdMapEntry.getKey();
                Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMapEntry.getValue();
                String[] assistInfo = assistNumMap.get( assistNum );
                // Assist types without a definition get no dimension table, so formulas that use
                // them get no filter for them.
                if (assistInfo == null) {
                    // 不存在的辅助项
                    continue;
                }
                String valuesource = assistInfo[1];
                // 根据实体标识性和组织过滤
                QFilter qids = BaseDataServiceHelper.getBaseDataFilter( valuesource, orgId );
                List<QFilter> qFilters = new ArrayList<>( 8 );
                qFilters.add( qids );
                // For assistant-data types the members are also limited to the recorded group.
                if (numberGroupDetailMap.get( assistNum ) != null) {
                    qFilters.add( new QFilter( "group", "=", numberGroupDetailMap.get( assistNum ) ) );
                }
                ArrayList<QFilter> assistNumDtFilterList = new ArrayList<>( 8 );
                // 辅助核算项的标识性
                assistNumDtFilterList.add( new QFilter( "asstype", "=", assistInfo[0] ) );
                // 根据名称特征查询维表基础资料数据
                Map<String, Set<Long>> valNumberDetailMap = queryDetailAssist( valuesource, valNumIdMap.keySet(), qFilters );
                valNumIdMap.putAll( valNumberDetailMap );
                // Without the None marker, the dimension table is limited to the resolved value
                // ids, and 0 is included through the placeholders. With the marker, all of the
                // org's values for the type are kept.
                if (!valNumIdMap.containsKey( NONE_VALUE_KEY )) {
                    Set<Long> valIds = new HashSet<>( 8 );
                    valNumIdMap.values().forEach( valIds::addAll );
                    assistNumDtFilterList.add( new QFilter( "assval", "in", valIds ) );
                }
                // The assval column is aliased to the flexfield name, so after the join the value
                // sits under the same field name that the formula filters use.
                assistNumDtMap.put( assistNum, QueryServiceHelper.queryDataSet( this.getClass().getName(), "gl_assist_bd",
                        "hg,assval " + assistInfo[0], assistNumDtFilterList.toArray( new QFilter[0] ), null ) );
            }
        }

        return orgAssistNumDtMap;
    }

    /**
     * Delegates to MakeBaseDateDetailHelper, which returns a map from each matched number in the
     * entity to its ids, under the given filters.
     */
    private Map<String, Set<Long>> queryDetailAssist( String entityId, Set<String> numbers, List<QFilter> filter ) {
        MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
        Map<String, Set<Long>> numberToIdsMap = helper.getDetailAssists( entityId, numbers, filter );
        return numberToIdsMap;
    }

    /**
     * Queries the book's cash-flow rows for the period range and the org's formula items. It then
     * left-joins each assist dimension table on assgrp = hg, adding one value column per assist
     * type. Rows with no matching group get null in that column, which the "is null" alternative
     * of the None marker relies on.
     */
    private DataSet getCashJoinAssistSet( CashFlowQueryExecutor cashFlowQueryExecutor, String select,
            AccountBookInfo book, long startPeriodId,
            long endPeriodId, Map<String, Map<String, Set<Long>>> orgCashNumIdsMap,
            Map<String, Map<String, DataSet>> orgAssistNumDtMap, Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, String orgNum ) {
        // 根据现金流量项目编码获取cashItem查询
        Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get( orgNum );
        // The union of item ids over every formula of the org. Per-formula narrowing happens later
        // in the filters.
        Set<Long> itemIds = new HashSet<>();
        for (Map.Entry<String, Set<Long>> cashNumIdsMapentry : cashNumIdsMap.entrySet()) {
            itemIds.addAll( cashNumIdsMapentry.getValue() );
        }
        DataSet cashSet = cashFlowQueryExecutor.getCashFlow( this.getClass().getName(), select,
                new long[] { book.getOrgId() }, book.getBookTypeId(), startPeriodId, endPeriodId,
                new QFilter( CFITEM, "in", itemIds ).toArray() );

        Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.get( orgNum );
        for (Map.Entry<String, DataSet> dtEntry : assistNumDtMap.entrySet()) {
            DataSet dt = dtEntry.getValue();
            List<String> dtFields = GLServiceUtils.getFieldsByDs( dt );
            // The first column ("hg") is dropped, so each join adds only the aliased value column.
            dtFields.remove( 0 );
            // A copy of the dimension table is joined, because the same table is reused by every
            // key of the org.
            cashSet = cashSet.leftJoin( dt.copy() ).on( ASSGRP, "hg" ).select( GLServiceUtils.getFieldsByDs( cashSet ).toArray( new String[0] ),
                    dtFields.toArray( new String[0] ) ).finish();
        }
        return cashSet;
    }

    private Tuple2<Boolean, List<String>> getFormulaListFilters( FormulaInfo info,
            Map<String, Set<Long>> cashNumIdsMap,
            Map<String, String[]> assistNumMap,
            Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap, Map<String, Map<String, Object>> errorInfoMap,
            Map<String, Map<String, Map<String, Set<String>>>> assistGroupIdMap, Map<String, String> comAssistKeyToValSourceMap,
            Map<Long, Set<String>> cashFlowIdToAssistNumMap ) {
        // Filter parts in order: the cash-flow item part, one part per assist type, then the
        // common-dimension parts. The caller joins them with " and ".
        List<String> filters = new ArrayList<>();
        StringBuilder filtersb = new StringBuilder();
        boolean continueFlag = false;
        Set<Long> curCashItemIds = cashNumIdsMap.get( info.getCashItemNum() );
        if (null != curCashItemIds && !curCashItemIds.isEmpty()) {
            // Narrows the item ids to leaves that carry every assist type the formula filters on.
            Set<Long> includeAssistCashFlowIdSet = this.getIncludeAssistCashFlowIds( curCashItemIds, cashFlowIdToAssistNumMap, info.getAssistNumValsMap().keySet(), assistNumMap );
            // An empty result becomes {0} so that the filter matches no rows instead of being left
            // out.
            if (CollectionUtils.isEmpty( includeAssistCashFlowIdSet )) {
                includeAssistCashFlowIdSet.add( 0L );
            }
            // The brackets of Set.toString are stripped. For example ids {11, 12} give "cfitem in
            // (11, 12)".
            filtersb.append( CFITEM ).append( " in (" ).append( includeAssistCashFlowIdSet.toString(), 1, includeAssistCashFlowIdSet.toString().length() - 1 ).append( ")" );
        } else {
            // No ids for the item: an error with code -2 is recorded and the flag tells the caller
            // to drop this formula.
            continueFlag = true;
            AcctUtil.setErrorMessage( errorInfoMap, info.getFormulaId(), ResManager.loadKDString( "公式的现金流量项目设置错误",
                    "CashflowServiceImpl_2", "fi-gl-mservice" ), -2 );
        }

        filters.add( filtersb.toString() );

        // 保存组中无有效值的辅助类型数据
        Set<String> groupEmptyMemberToAssistSet = new HashSet<>();
        for (Map.Entry<String, Map<String, Set<String>>> groupValsMapEntry : info.getGroupValsMap().entrySet()) {
            String assistNum = groupValsMapEntry.getKey();
            Map<String, Set<String>> groupStandardToGroupMap = groupValsMapEntry.getValue();
            for (Map.Entry<String, Set<String>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
                String groupStandardNum = groupStandardToGroupMapEntry.getKey();
                Set<String> groupNumMap = groupStandardToGroupMapEntry.getValue();
                for (String groupNum : groupNumMap) {
                    // The group's member numbers were filled by setOrgAssistMapByGroup.
                    Set<String> assistNumSet = assistGroupIdMap.get( assistNum ).get( groupStandardNum ).get( groupNum );
                    // 异常分组
                    if (assistNumSet.isEmpty()) {
                        // An empty group records an error but does not set the flag, so the
                        // formula is still evaluated with its other values.
                        groupEmptyMemberToAssistSet.add( assistNum );
                        AcctUtil.setErrorMessage( errorInfoMap, info.getFormulaId(), String.format( "%1$s%2$s%3$s",
                                ResManager.loadKDString( "公式的", "CashflowServiceImpl_3", "fi-gl-mservice" )
                                , groupNum, ResManager.loadKDString( "分类，不存在核算维度成员", "CashflowServiceImpl_6", "fi-gl-mservice" ) ), -1 );
                        continue;
                    }
                    // 添加分组下的成员数据
                    info.getAssistNumValsMap().get( assistNum ).addAll( assistNumSet );
                }
            }
        }

        for (Map.Entry<String, Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()) {
            String assistNum = assistEntry.getKey();
            String[] assistInfo = assistNumMap.get( assistNum );
            // Undefined assist types add no filter.
            if (assistInfo == null) {
                continue;
            }
            Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMap.get( assistNum );
            Set<String> valNums = assistEntry.getValue();
            int i = 0;
            StringBuilder filterStr = new StringBuilder();
            for (String valNum : valNums) {
                // A value number with no entry records an error and sets the flag, so the formula
                // yields no value.
                Set<Long> valId = valNumIdMap.get( valNum );
                if (valId == null) {
                    continueFlag = true;
                    AcctUtil.setErrorMessage( errorInfoMap, info.getFormulaId(), String.format( "%1$s%2$s%3$s%4$s%5$s",
                            ResManager.loadKDString( "公式的", "CashflowServiceImpl_3", "fi-gl-mservice" ),
                            assistNum, ResManager.loadKDString( "的", "CashflowServiceImpl_5", "fi-gl-mservice" ),
                            valNum, ResManager.loadKDString( "不存在", "CashflowServiceImpl_4", "fi-gl-mservice" ) ), -1 );
                    continue;
                }
                // A comma is placed before every id list except the first.
                if (i++ != 0) {
                    filterStr.append( ',' );
                }

                // For example v1 with ids {0, 101} and v2 with {102} build "0, 101,102".
                filterStr.append( valId.toString().substring( 1, valId.toString().length() - 1 ) );
            }
            // The 0 added for empty groups matches the placeholder id and nothing else.
            if (groupEmptyMemberToAssistSet.contains( assistNum )) {
                if (i != 0) {
                    filterStr.append( ',' );
                }
                filterStr.append( 0 );
            }

            // With nothing to list, "<> 0" is used so that the missing values do not leave the
            // dimension unfiltered.
            if (filterStr.length() == 0) {
                //如果filterStr为空，filterStr赋值为“<>0”，避免无值的情况下查询了所有数据。
                filters.add( assistInfo[0] + " <> 0" );
                continue;
            }

            // For example "(f1 in (0, 101))", with " or f1 is null" added when None is listed.
            StringBuilder valueIdFilter = new StringBuilder( assistInfo[0] )
                    .append( " in (" ).append( filterStr ).append( ")" );
            if (valNums.contains( NONE_VALUE_KEY )) {
                valueIdFilter.append( " or " ).append( assistInfo[0] ).append( " is null" );
            }
            filters.add( "(" + valueIdFilter + ")" );
        }

        //获取公共维度过滤条件
        setCommonAssistFilter( info, filters, comAssistKeyToValSourceMap );

        return new Tuple2<>( continueFlag, filters );
    }

    /**
     * 查询当前公式的现金流量项目在指定辅助项下的现金流量项目
     * @param curCashItemIds 当前公式的现金流量项目
     * @param cashFlowIdToAssistNumMap key:现金流量项目 value:所有的辅助项维度
     * @param assistTypeNumSet 指定辅助项
     * @param assistNumMap 只会使用key
     * @return
     */
    private Set<Long> getIncludeAssistCashFlowIds( Set<Long> curCashItemIds, Map<Long, Set<String>> cashFlowIdToAssistNumMap,
            Set<String> assistTypeNumSet, Map<String, String[]> assistNumMap ) {
        // Only assist types with a definition count; undefined ones do not narrow the item set.
        Set<String> existAssistTypeNumSet = new HashSet<>( 8 );
        for (String assistTypeNum : assistTypeNumSet) {
            if (Objects.nonNull( assistNumMap.get( assistTypeNum ) )) {
                existAssistTypeNumSet.add( assistTypeNum );
            }
        }
        Set<Long> cashFlowIdSet = new HashSet<>( 8 );
        // With no defined assist types, the formula's item ids are returned unchanged.
        if (CollectionUtils.isEmpty( existAssistTypeNumSet )) {
            return curCashItemIds;
        }
        // An item is kept only if its configured assist types cover all the required ones. For
        // example, when A1 and A2 are required, an item that has only A1 is dropped.
        for (Long cashFlowItemId : curCashItemIds) {
            Set<String> cashFlowItemAllAssistSet = cashFlowIdToAssistNumMap.get( cashFlowItemId );
            if (CollectionUtils.isEmpty( cashFlowItemAllAssistSet ) || !cashFlowItemAllAssistSet.containsAll( existAssistTypeNumSet )) {
                continue;
            }
            cashFlowIdSet.add( cashFlowItemId );
        }
        return cashFlowIdSet;
    }

    /**
     * 获取公共维度过滤条件
     *
     * @param info
     * @param filters
     * @param comAssistKeyToValSourceMap
     */
    private void setCommonAssistFilter( FormulaInfo info, List<String> filters, Map<String, String> comAssistKeyToValSourceMap ) {
        // Common-dimension values are resolved through the instance tables that setComAssistId
        // filled, keyed by the org from the formula's key and the field's value source.
        Map<String, Set<String>> comAssistKeyToNumMap = info.getComAssistKeyToNumMap();
        String[] keySplits = info.getKey().split( "@" );
        String orgNum = keySplits[0];
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            // Fields that the current account table does not know add no filter.
            String valueSource = comAssistKeyToValSourceMap.get( comAssistKey );
            if (StringUtils.isNotBlank( valueSource )) {
                Set<String> comAssistValNumSet = comAssistKeyToNumEntry.getValue();
                if (CollectionUtils.isNotEmpty( comAssistValNumSet )) {
                    StringBuilder comAssistFilter = new StringBuilder();
                    comAssistFilter.append( comAssistKey ).append( " in (" );
                    for (String comAssistValNum : comAssistValNumSet) {
                        // Range numbers and single numbers come from separate tables, as
                        // setComAssistId sorted them.
                        if (AcctUtil.isRangeValueNumber( comAssistValNum )) {
                            Map<String, Set<Long>> comAssistIdMap = comAssistRangeValIdTable.get( orgNum, valueSource );
                            if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {
                                Set<Long> comAssistIdSet = comAssistIdMap.get( comAssistValNum );
                                if (CollectionUtils.isNotEmpty( comAssistIdSet )) {
                                    for (Long comAssistId : comAssistIdSet) {
                                        comAssistFilter.append( comAssistId ).append( "," );
                                    }
                                }
                            }
                        } else {
                            Map<String, Set<Long>> comAssistIdMap = comAssistDispersedValIdTable.get( orgNum, valueSource );
                            if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {
                                Set<Long> comAssistIdSet = comAssistIdMap.get( comAssistValNum );
                                if (CollectionUtils.isNotEmpty( comAssistIdSet )) {
                                    for (Long comAssistId : comAssistIdSet) {
                                        comAssistFilter.append( comAssistId ).append( "," );
                                    }
                                }
                            }
                        }
                    }
                    // The trailing comma is replaced by the closing bracket. For example ids 5 and
                    // 6 give "comassist1 in (5,6)".
                    comAssistFilter.delete( comAssistFilter.length() - 1, comAssistFilter.length() ).append( ")" );
                    filters.add( comAssistFilter.toString() );
                }
            }
        }
        // Logs the full filter list only when debug tracing is on.
        if (DebugTrace.enable()) {
            LOG.info( "CashflowServiceImpl_getFormulaListFilters filters:" + filters );
        }
    }

    private String getDataSetFilterstr( List<String> filters ) {
        // Joins the parts with " and "; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String filter : filters) {
            if (sb.length() != 0) {
                sb.append( " and " );
            }
            sb.append( filter );
        }
        return sb.toString();
    }

    /**
     * 根据会计期间年度、期间、会计期间类型获取期间Id
     * @param year
     * @param periodNum
     * @param periodTypeId
     * @return
     */
    private Long getPeriodId( int year, String periodNum, long periodTypeId ) {
        // Finds one period id by period type, year and period number. A trailing "T" is stripped
        // before the number is queried.
        List<QFilter> filters = new ArrayList<>( 8 );
        QFilter fperiodTypeId = new QFilter( "periodtype", "=", periodTypeId );
        QFilter ffy = new QFilter( "periodyear", "=", year );
        filters.add( fperiodTypeId );
        filters.add( ffy );
        // A blank period number queries every period of the year, but the lookup key then matches
        // none of them, so 0 is returned.
        if (StringUtils.isNotBlank( periodNum )) {
            if (periodNum.endsWith( "T" )) {
                QFilter fperiod = new QFilter( "periodnumber", "=", Integer.parseInt( periodNum.substring( 0, periodNum.length() - 1 ) ) );
                filters.add( fperiod );
            } else {
                QFilter fperiod = new QFilter( "periodnumber", "=", Integer.parseInt( periodNum ) );
                filters.add( fperiod );
            }

        }
        DataSet periodSet = QueryServiceHelper.queryDataSet( this.getClass().getName(), "bd_period",
                "periodyear, periodnumber, id, isadjustperiod", filters.toArray( new QFilter[0] ), null );
        Map<String, Long> periodIdsMap = new HashMap<>( 8 );
        for (Row row : periodSet) {
            int periodNumber = row.getInteger( "periodnumber" );
            // Period numbers of 13 and above are stored under both the plain and the "T" key.
            // Lower adjustment periods get only the "T" key, and normal periods only the plain
            // key. So "5T" resolves only if period 5 is an adjustment period.
            if (periodNumber >= 13) {
                periodIdsMap.put( year + "," + periodNumber, row.getLong( "id" ) );
                periodIdsMap.put( year + "," + periodNumber + "T", row.getLong( "id" ) );
            } else if (row.getBoolean( "isadjustperiod" )) {
                periodIdsMap.put( year + "," + periodNumber + "T", row.getLong( "id" ) );
            } else {
                periodIdsMap.put( year + "," + periodNumber, row.getLong( "id" ) );
            }
        }

        // 0 means the period was not found.
        if (periodIdsMap.isEmpty()) {
            return 0L;
        }
        long periodId = periodIdsMap.get( year + "," + periodNum ) == null ? 0l : periodIdsMap.get( year + "," + periodNum ).longValue();
        return periodId;
    }

    /**
     * 根据会计期间年度、期间、会计期间类型获取期间Id
     * @param year
     * @param periodNum
     * @param periodTypeId
     * @return
     */
    private long getPeriodIdWithAdjustPeriod( int year, String periodNum, long periodTypeId, boolean isQueryAdjustPeriod ) {
        // End-period lookup for range keys. It loads every period of the year and chooses which id
        // each key resolves to.
        List<QFilter> filters = new ArrayList<>( 8 );
        QFilter fperiodTypeId = new QFilter( "periodtype", "=", periodTypeId );
        QFilter ffy = new QFilter( "periodyear", "=", year );
        filters.add( fperiodTypeId );
        filters.add( ffy );

        DataSet periodSet = QueryServiceHelper.queryDataSet( this.getClass().getName(), "bd_period",
                "periodyear, periodnumber, id, isadjustperiod", filters.toArray( new QFilter[0] ), null );
        String maxNoAdjustPeriodKey = "";
        String maxAdjustPeriodKey = "";
        Long maxAdjustPeriodId = 0L;
        Map<String, Long> periodIdsMap = new HashMap<>( 8 );
        for (Row row : periodSet) {
            int periodNumber = row.getInteger( "periodnumber" );
            Boolean isAdjustPeriod = row.getBoolean( "isadjustperiod" );
            // The plain key keeps the first row seen. An adjustment period overwrites it only when
            // adjustment data is wanted.
            if (!periodIdsMap.containsKey( year + "," + periodNumber ) || ( isQueryAdjustPeriod && isAdjustPeriod != null && isAdjustPeriod )) {
                periodIdsMap.put( year + "," + periodNumber, row.getLong( "id" ) );
            }
            // Adjustment periods also get the "T" key, and the highest adjustment and the highest
            // normal period number are tracked.
            if (isAdjustPeriod != null && isAdjustPeriod) {
                periodIdsMap.put( year + "," + periodNumber + "T", row.getLong( "id" ) );
                if (StringUtils.isBlank( maxAdjustPeriodKey ) || Integer.parseInt( maxAdjustPeriodKey.split( "," )[1] ) < periodNumber) {
                    maxAdjustPeriodKey = year + "," + periodNumber;
                    maxAdjustPeriodId = row.getLong( "id" );
                }
            } else {
                if (StringUtils.isBlank( maxNoAdjustPeriodKey ) || Integer.parseInt( maxNoAdjustPeriodKey.split( "," )[1] ) < periodNumber) {
                    maxNoAdjustPeriodKey = year + "," + periodNumber;
                }
            }
        }
        // When the last adjustment period lies beyond the last normal period, the last normal
        // period's key is mapped to the adjustment period's id. For example, with normal periods 1
        // to 12 and adjustment period 13, a range ending at 12 runs through 13. This step does not
        // depend on isQueryAdjustPeriod.
        if (StringUtils.isNotBlank( maxAdjustPeriodKey ) && StringUtils.isNotBlank( maxNoAdjustPeriodKey )
                && Integer.parseInt( maxAdjustPeriodKey.split( "," )[1] ) > Integer
                        .parseInt( maxNoAdjustPeriodKey.split( "," )[1] )) {
            periodIdsMap.put( maxNoAdjustPeriodKey, maxAdjustPeriodId );
        }
        return periodIdsMap.get( year + "," + periodNum ) == null ? 0L : periodIdsMap.get( year + "," + periodNum );
    }

    // 根据组织获取主账簿信息
    private AccountBookInfo getMainBook( String comOrgNumber ) {
        // Returns null when the org number is blank, no org matches it, or the org has no book of
        // account type "1".
        AccountBookInfo book = null;
        long orgId = 0;
        if (!StringUtils.isBlank( comOrgNumber )) {
            QFilter filter = new QFilter( "number", "=", comOrgNumber );
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add( filter );
            try (DataSet querySet = queryDataSet( "bos_org", "number, id", qFilters )) {
                // If several orgs share the number, the last row read wins.
                while (querySet.hasNext()) {
                    orgId = querySet.next().getLong( "id" );
                }
            }
        }
        if (orgId != 0) {
            QFilter qorg = new QFilter( "org", "=", orgId );
            QFilter qbooktype = new QFilter( "bookstype.accounttype", "=", "1" );

            List<Object> ids = QueryServiceHelper.queryPrimaryKeys( "gl_accountbook", new QFilter[] { qorg, qbooktype }, null, -1 );
            if (!ids.isEmpty()) {
                // The first matching book id is used.
                book = new AccountBookInfo( (long) ids.get( 0 ) );
            }
        }
        return book;
    }

    /**
     * Runs the query under a fixed algorithm key; the caller owns the returned DataSet and must
     * close it.
     */
    private DataSet queryDataSet( String entityName, String selFields, List<QFilter> filters ) {
        DataSet dataSet = QueryServiceHelper.queryDataSet( "BCMBalanceParamParseUtils.queryDataSet",
                entityName, selFields,
                filters.toArray( new QFilter[0] ), null );
        return dataSet;
    }

    /**
     * 设置辅助项分组公式
     * @param orgAssistGroupMap 公式中解析的辅助项分组
     * @param orgAssistMap key:组织编码 key:辅助项编码  key:成员编码 value:成员id
     * @param assistNumMap key:辅助项编码 String[]:0:维度字段名、1:辅助项维表实体标识
     */
    private void setOrgAssistMapByGroup( Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap,
            Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, Map<String, String[]> assistNumMap ) {
        // 基础资料分组标准
        Map<String, Long> groupStandardIdMap = new HashMap<>();
        // 基础资料分组
        Map<String, Map<String, Long>> groupStandardToGroupIdMap = new HashMap<>();
        // 基础分组成员
        Map<Long, Set<String>> groupToAssistMemberNumMap = new HashMap<>();

        // 查询表页中使用的分组数据，然后将其放入orgAssistMap中
        for (Map.Entry<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMapEntry : orgAssistGroupMap.entrySet()) {
            // The key is an org number, taken from orgAssistGroupMap.
            String orgId = orgAssistGroupMapEntry.getKey();
            Map<String, Map<String, Map<String, Set<String>>>> assistGroupMap = orgAssistGroupMapEntry.getValue();
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> assistGroupMapEntry : assistGroupMap.entrySet()) {
                String assistNum = assistGroupMapEntry.getKey();
                String[] assistNumAndSource = assistNumMap.get( assistNum );
                // Assist types without a definition are skipped, so their groups stay empty and
                // getFormulaListFilters reports them.
                if (assistNumAndSource == null) {
                    // 不存在的辅助项
                    continue;
                } else {
                    // The value-source entity name is the base for the derived group-standard,
                    // group and group-detail entity names.
                    String entityId = assistNumAndSource[1];
                    Map<String, Map<String, Set<String>>> groupStandardToGroupMap = assistGroupMapEntry.getValue();
                    for (Map.Entry<String, Map<String, Set<String>>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
                        String groupStandardNum = groupStandardToGroupMapEntry.getKey();
                        // 存储在跨循环中
                        if (groupStandardIdMap.get( entityId + "_" + groupStandardNum ) == null) {
                            DataSet groupStandardDataSet = QueryServiceHelper.queryDataSet( this.getClass().getName(),
                                    entityId + "groupstandard", "id", new QFilter[] { new QFilter( "number", "=", groupStandardNum ) }, null );
                            for (Row row : groupStandardDataSet) {
                                groupStandardIdMap.put( entityId + "_" + groupStandardNum, row.getLong( "id" ) );
                            }
                        }
                        // Group ids are cached per entity and standard. Only the group numbers
                        // asked for the first time are queried.
                        if (groupStandardToGroupIdMap.get( entityId + "_" + groupStandardNum ) == null) {
                            Long groupStandardId = groupStandardIdMap.get( entityId + "_" + groupStandardNum );
                            QFilter groupStandardQF = new QFilter( "standard", "in", groupStandardId );
                            QFilter groupNumsQF = new QFilter( "number", "in", groupStandardToGroupMapEntry.getValue().keySet() );
                            DataSet assistDataSet = QueryServiceHelper.queryDataSet( this.getClass().getName(), entityId + "group",
                                    "id,number", new QFilter[] { groupStandardQF, groupNumsQF }, null );
                            Map<String, Long> groupIdMap = new HashMap<>();
                            for (Row row : assistDataSet) {
                                groupIdMap.put( row.getString( "number" ), row.getLong( "id" ) );
                            }
                            groupStandardToGroupIdMap.put( entityId + "_" + groupStandardNum, groupIdMap );
                        }
                        Set<Long> groupIdSet = new HashSet<>( groupStandardToGroupIdMap.get( entityId + "_" + groupStandardNum ).values() );

                        // 获取完成的过滤条件放至orgAssistMap中
                        String selectProperties = entityId.substring( 3 ) + ".number,group.id";
                        DynamicObject[] assistMembers = BusinessDataServiceHelper.load( entityId + "groupdetail", selectProperties,
                                new QFilter[] {new QFilter( "group.id", "in", groupIdSet )} );
                        for (DynamicObject assistMember : assistMembers) {
                            long groupId = assistMember.getLong( "group.id" );
                            String assistMemberNum = assistMember.getString( entityId.substring( 3 ) + ".number" );
                            // Each group member is registered with the placeholder {0}, so
                            // getOrgAssistNumDtMap, which runs next, resolves it like a directly
                            // listed member.
                            HashSet<Long> valIds = new HashSet<>( 8 );
                            // 默认放入0对应异常数据
                            valIds.add( 0l );
                            // The org and assist type maps exist because the parse loop creates
                            // them at the same time as the group maps.
                            orgAssistMap.get( orgId ).get( assistNum ).put( assistMemberNum, valIds );
                            Set<String> assistMemberNumSet = groupToAssistMemberNumMap.computeIfAbsent( groupId, e -> new HashSet<>() );
                            assistMemberNumSet.add( assistMemberNum );
                        }

                        // Fills each formula group with its member numbers. A group with no
                        // members keeps an empty set, which is reported as an error later.
                        for (Map.Entry<String, Set<String>> groupNumMapEntry : groupStandardToGroupMapEntry.getValue().entrySet()) {
                            String groupNum = groupNumMapEntry.getKey();
                            Long groupId = groupStandardToGroupIdMap.get( entityId + "_" + groupStandardNum ).get( groupNum );
                            groupNumMapEntry.getValue().addAll(
                                    groupToAssistMemberNumMap.get( groupId ) == null ? new HashSet<>() : groupToAssistMemberNumMap.get( groupId ) );
                        }
                    }

                }
            }
        }
    }

    // 打印各种关系的log
    private void printKeyToFormulaLog( Map<String, Set<FormulaInfo>> keyFormulaInfosMap ) {
        // The log line has the form "key:{id1,id2};" for each query key.
        StringBuilder logSb  = new StringBuilder();
        logSb.append("keyFormulaInfosMap = ");
        for(Map.Entry<String, Set<FormulaInfo>> keyFormulaInfosEntry : keyFormulaInfosMap.entrySet()) {
            logSb.append( keyFormulaInfosEntry.getKey() ).append( ":{" );
            for(FormulaInfo formulaInfo : keyFormulaInfosEntry.getValue()) {
                logSb.append(formulaInfo.getFormulaId()).append(",");
            }
            // Replaces the trailing comma with the closing brace; each key has at least one
            // formula.
            logSb.delete( logSb.length() - 1, logSb.length() ).append( "};" );
        }
        LOG.info(logSb.toString());
    }

    /**
     * Book type number to id. Numbers that are not found are left out, and callers treat that as
     * id 0.
     */
    private Map<String, Long> queryBookTypeNumToId(Collection<String> bookTypeNums) {
        Map<String, Long> bookTypeNumToIdMap = new HashMap<>( 8 );

        DynamicObjectCollection bookTypeDyns = QueryServiceHelper.query( "bd_accountbookstype", "id, number",
                new QFilter[]{ new QFilter( "number", "in", bookTypeNums ) } );
        for(DynamicObject bookTypeDyn : bookTypeDyns) {
            bookTypeNumToIdMap.put( bookTypeDyn.getString( "number" ), bookTypeDyn.getLong( "id" ) );
        }

        return bookTypeNumToIdMap;
    }

    /**
     * Collects the account table ids used by each org and book type pair that has common
     * dimensions. It reads both the book records and the book version records, so tables used in
     * earlier versions are included.
     */
    private Table<String, String, Set<Long>> getOrgAndBookTypeToAccountTableId( Map<String, Long> orgNumIdMap,
            Map<String, Long> bookTypeNumToIdMap, Table<String, String, Map<String, Set<String>>> orgComAssistNumTable ) {
        // 设置 orgAndBookTypeToAccountId
        Set<Long> orgIdSet = new HashSet<>( 8 );
        Map<Long, String> orgIdToNumMap = new HashMap<>( 8 );
        for(String orgNum : orgComAssistNumTable.rowKeySet()) {
            // Every org here has an id, because formulas with unknown orgs were skipped before
            // they could add common dimensions.
            long orgId = orgNumIdMap.get( orgNum );
            orgIdSet.add( orgId );
            orgIdToNumMap.put( orgId, orgNum );
        }
        // All book types are combined with all orgs in one query, and the reverse maps turn the
        // returned ids back into numbers.
        Set<Long> bookTypeIdSet = new HashSet<>( bookTypeNumToIdMap.values() );
        Map<Long, String> bookTypeIdToNumMap = new HashMap<>( 8 );
        for(Map.Entry<String, Long> bookTypeNumToIdEntry : bookTypeNumToIdMap.entrySet()) {
            bookTypeIdToNumMap.put( bookTypeNumToIdEntry.getValue(), bookTypeNumToIdEntry.getKey() );
        }

        Table<String, String, Set<Long>> orgAndBookTypeToIdTable = HashBasedTable.create();
        ArrayList<QFilter> accountBookFilterList = new ArrayList<>( 8 );
        accountBookFilterList.add( new QFilter( "org", "in", orgIdSet ) );
        accountBookFilterList.add( new QFilter( "bookstype", "in", bookTypeIdSet ) );
        DynamicObjectCollection accountBookDyns = QueryServiceHelper.query( "gl_accountbook",
                "org, bookstype, accounttable", accountBookFilterList.toArray( new QFilter[0] ) );
        for(DynamicObject accountBookDyn : accountBookDyns) {
            String orgNum = orgIdToNumMap.get( accountBookDyn.getLong( "org" ) );
            String bookTypeNum = bookTypeIdToNumMap.get( accountBookDyn.getLong( "bookstype" ) );
            Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get( orgNum, bookTypeNum );
            if(accountTableIdSet != null) {
                accountTableIdSet.add( accountBookDyn.getLong( "accounttable" ) );
            }else {
                accountTableIdSet = new HashSet<>( 8 );
                accountTableIdSet.add( accountBookDyn.getLong( "accounttable" ) );
                orgAndBookTypeToIdTable.put( orgNum, bookTypeNum, accountTableIdSet );
            }
        }

        // 设置 orgAndBookTypeToAccountId
        List<QFilter> bookVersionFilterList = new ArrayList<>( 8 );
        bookVersionFilterList.add( new QFilter( "org", "in", orgIdSet ) );
        bookVersionFilterList.add( new QFilter( "booktype", "in", bookTypeIdSet ) );
        DynamicObjectCollection bookVersionDyns = QueryServiceHelper.query( "gl_book_version",
                "org, booktype, accounttable", bookVersionFilterList.toArray( new QFilter[0] ) );
        for(DynamicObject bookVersionDyn : bookVersionDyns) {
            String orgNum = orgIdToNumMap.get( bookVersionDyn.getLong( "org" ) );
            String bookTypeNum = bookTypeIdToNumMap.get( bookVersionDyn.getLong( "booktype" ) );
            Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get( orgNum, bookTypeNum );
            if(accountTableIdSet != null) {
                accountTableIdSet.add( bookVersionDyn.getLong( "accounttable" ) );
            }else {
                accountTableIdSet = new HashSet<>( 8 );
                accountTableIdSet.add( bookVersionDyn.getLong( "accounttable" ) );
                orgAndBookTypeToIdTable.put( orgNum, bookTypeNum, accountTableIdSet );
            }
        }
        return orgAndBookTypeToIdTable;
    }

    /**
     * 通过account表Id获取公共维度信息
     * @param accountTableIdSet account表id集合
     * @return 返回一个table，第一维键：account表Id，第二维键：公共维度字段seq---comassist+seq（如：comassist9），value:公共维度数据来源
     */
    private Table<Long, String, String> getAccountTableToValSourceTable( Collection<Long> accountTableIdSet ) {
        // There is one row per common-dimension entry of each account table, and its seq is turned
        // into the comassist field name.
        DynamicObjectCollection accountTableDyns = QueryServiceHelper.query( "bd_accounttable",
                "id, comassistentry.seq seq, comassistentry.valuesourcetype valuesourcetype, comassistentry.valuesource valuesource, comassistentry.assistantvaluesource.id assistantvaluesource.id",
                new QFilter[] {new QFilter( "id", "in", accountTableIdSet )} );
        Table<Long, String, String> comAssistValSourceTable = HashBasedTable.create();
        for(DynamicObject accountTableDyn : accountTableDyns) {
            if(accountTableDyn == null) {
                continue;
            }

            String comAssistKey = CommonAssistUtil.getComassistField( accountTableDyn.getInt( "seq" ) );
            String valueSourceType = accountTableDyn.getString( "valuesourcetype" );
            long accountTableId = accountTableDyn.getLong( "id" );

            String entityId = "";
            // Base-data sources use the configured entity directly. Assistant-data sources use the
            // assistant-data detail entity with the source id appended.
            if (BASE_DATA_TYPE.equals( valueSourceType )) {
                entityId = accountTableDyn.getString( "valuesource" );
            } else if (ASSISTANT_DATA_TYPE.equals( valueSourceType )) {
                entityId = "bos_assistantdata_detail_" + accountTableDyn.getLong( "assistantvaluesource.id" );
            }

            // 能取到数据来源的，才是有效的
            if(StringUtils.isNotBlank( entityId )) {
                comAssistValSourceTable.put( accountTableId, comAssistKey, entityId );
            }
        }
        return comAssistValSourceTable;
    }

    /**
     * Collects, per org and value-source entity, every common-dimension value number used by
     * formulas of that org and book type, across all its account tables. The numbers are split
     * into range values and single values, and both instance tables are rebuilt from them.
     */
    private void setComAssistId( Table<String, String, Map<String, Set<String>>> orgComAssistNumTable,
            Map<String, Long> orgNumIdMap, Map<String, Long> standardMap, Map<String, DataSet> groupMap,
            Table<String, String, Set<Long>> orgAndBookTypeToIdTable, Table<Long, String, String> comAssistValSourceTable ) {
        // 获取所有公式上的公共维度信息
        Table<String, String, Set<String>> allComAssistToValueNumTable = HashBasedTable.create();
        Table<String, String, Set<String>> allComAssistToRangeNumTable = HashBasedTable.create();
        for(Table.Cell<String, String, Map<String, Set<String>>> orgComAssistNumCell : orgComAssistNumTable.cellSet()) {
            String orgNum = orgComAssistNumCell.getRowKey();
            String bookTypeNum = orgComAssistNumCell.getColumnKey();
            Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get( orgNum, bookTypeNum );
            if(CollectionUtils.isNotEmpty( accountTableIdSet )) {
                for(Long accountTableId : accountTableIdSet) {
                    // Id 0 stands for no account table and is skipped.
                    if(accountTableId == 0) {
                        continue;
                    }
                    // 核算公共维度data
                    Map<String, Set<String>> comAssistKeyToNumMap = orgComAssistNumCell.getValue();
                    for(Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
                        String comAssistKey = comAssistKeyToNumEntry.getKey();
                        String valueSource =  comAssistValSourceTable.get( accountTableId, comAssistKey );
                        // Only fields that have a value source in this account table are
                        // collected.
                        if(StringUtils.isNotBlank( valueSource )) {
                            for(String  comAssistValueNum : comAssistKeyToNumEntry.getValue()) {
                                if(AcctUtil.isRangeValueNumber( comAssistValueNum )) {
                                    if(allComAssistToRangeNumTable.contains( orgNum, valueSource ) && allComAssistToRangeNumTable.get( orgNum, valueSource ) != null) {
                                        allComAssistToRangeNumTable.get( orgNum, valueSource ).add( comAssistValueNum );
                                    }else {
                                        Set<String> allComAssistValueSet = new HashSet<>( 8 );
                                        allComAssistValueSet.add( comAssistValueNum );
                                        allComAssistToRangeNumTable.put( orgNum, valueSource, allComAssistValueSet );
                                    }
                                }else {
                                    if(allComAssistToValueNumTable.contains( orgNum, valueSource ) && allComAssistToValueNumTable.get( orgNum, valueSource ) != null) {
                                        allComAssistToValueNumTable.get( orgNum, valueSource ).add( comAssistValueNum );
                                    }else {
                                        Set<String> allComAssistValueSet = new HashSet<>( 8 );
                                        allComAssistValueSet.add( comAssistValueNum );
                                        allComAssistToValueNumTable.put( orgNum, valueSource, allComAssistValueSet );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both tables are replaced on each call. standardMap and groupMap are passed through so
        // that range lookups can reuse group-standard data.
        comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId( allComAssistToValueNumTable, orgNumIdMap );
        comAssistRangeValIdTable = AcctUtil.queryComAssistRangeValueId( allComAssistToRangeNumTable, orgNumIdMap, standardMap, groupMap );
    }

    /**
     * Returns the number of the first book type with account type "1", or null when there is none.
     */
    private String getMainBookType() {
        QFilter ftype = new QFilter( "accounttype", "=", "1" );
        List<QFilter> filters = new ArrayList<>( 8 );
        filters.add( ftype );
        DataSet bookTypeSet = ReClassUtils.queryDataSet( "bd_accountbookstype", "number",
                filters );
        String bookTypeNumber = null;
        if ( bookTypeSet.hasNext() ) {
            bookTypeNumber = bookTypeSet.next().getString( "number" );
        }
        return bookTypeNumber;
    }

    /**
     * 获取会计期间类型和具体年份的对应关系
     * @param comOrgNumber 默认组织
     * @param comYear 报表使用年度
     * @param defbook 默认账簿
     * @param accountBookCache 核算账簿缓存
     * @param acctFormulas 公式
     * @return key:会计期间类型 value:具体年份集合
     */
    private Map<Long, Set<Integer>> getPeriodTypeToYearNum( String comOrgNumber, int comYear, AccountBookInfo defbook,
            Table<String, String, AccountBookInfo> accountBookCache, Map<String, Object> acctFormulas ) {
        // Collects, per period type, the years the formulas refer to, so that queryPeriodFromYear
        // can load those years' periods in one batch. It also fills accountBookCache for the parse
        // loop.
        Map<Long, Set<Integer>> periodTypeToYearNumMap = new HashMap<>( 8 );
        for(Map.Entry<String, Object> acctFormulaEntry : acctFormulas.entrySet()) {
            List<String> formulaParamList = (List<String>) acctFormulaEntry.getValue();
            String orgNum = StringUtils.isEmpty( formulaParamList.get( 0 ) ) ? comOrgNumber : formulaParamList.get( 0 );
            String bookTypeNum = formulaParamList.get( 1 );
            // A blank book type falls back to the default book's type only when a default book
            // exists.
            if(Objects.nonNull( defbook ) && StringUtils.isEmpty( bookTypeNum )) {
                bookTypeNum = defbook.getBookTypeNum();
            }
            AccountBookInfo book = null;
            if (Objects.nonNull( accountBookCache.get( orgNum, bookTypeNum ) )) {
                book = accountBookCache.get( orgNum, bookTypeNum );
            } else {
                book = new AccountBookInfo( orgNum, bookTypeNum );
                accountBookCache.put( orgNum, bookTypeNum, book );
            }
            if(Objects.nonNull( book )) {
                // The year is resolved from the formula's year field against the report year by
                // AcctUtil.getCurYear.
                Set<Integer> yearNumSet = periodTypeToYearNumMap.computeIfAbsent( book.getPeriodTypeId(), k -> new HashSet<>( 8 ) );
                // 获取年度
                yearNumSet.add(Integer.parseInt( AcctUtil.getCurYear( formulaParamList.get( 4 ), String.valueOf( comYear ) ) ));
            }
        }
        return periodTypeToYearNumMap;
    }
}
