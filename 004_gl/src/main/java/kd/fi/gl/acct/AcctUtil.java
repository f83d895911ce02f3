/*
 * Turns balance-formula account and dimension text into account IDs and per-dimension value ID
 * sets, resolves year and period offsets to "year-period" keys, and looks up periods,
 * organizations and common-assist value IDs through QueryServiceHelper. parseAcctAssistList reads
 * lookup maps prepared in a ReClassNumberIDParam. Its result feeds acctReClassDeal, which writes
 * the accounts to query and an assist style code into maps the caller owns. For periods,
 * queryPeriodFromYear builds per-type lists of period numbers for each year, which
 * dealYearAndPeriod walks backwards for negative offsets. Common-assist strings are validated by
 * checkComAssistFormat, split by parseComAssistStr and resolved to IDs per organization and value
 * source, while parse errors go into a shared map through setErrorMessage keyed by formula id.
 */
package kd.fi.gl.acct;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.QFBuilder;

/**
 * The instance methods keep no fields of their own, so one instance can be reused. All the state
 * they read or change comes from the ReClassNumberIDParam and the maps passed in.
 */
public class AcctUtil {
    /**
     * Default for a blank year or period. dealYearAndPeriod also returns it bare, without a "-"
     * separator, when a backward period lookup finds nothing.
     */
    public final static  String ZERO_PERIOD = "0";

    /**
     * Error type codes stored under "type" by setErrorMessage; every error this class records uses
     * EXCEPTION_LEVEL.
     */
    public final static int EXCEPTION_LEVEL = -1;
    public final static int ERROR_TIP_LEVEL = -2;

    /**
     * 批量查询size
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Key in the map given to getComAssistFromBCM whose value is a map from common-assist code to
     * value numbers.
     */
    private static final String COMMON_ASSIST = "commonAssistDim";

    //公式科目重分类：转换[公式科目+查询权限]，保存到根据公式中是否带余额表维度细化影响的字段
    public void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, Map<Long, Integer> acctToAssistStyleMap,
                                Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam) {
        // Lookup maps computed elsewhere: an account's direct child leaves, all its leaves under
        // any depth, and its flex dimension fields; a missing entry yields null, which is stored
        // unchanged.
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        // Shallow copy: only case 1 iterates it, and the inner dimension maps remain shared with
        // acctIdToAssistMap.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>(64);
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);
        // For each parsed account, every case chooses which account IDs to query and a style code.
        // Style 2 is used when the formula gave dimension values for the account; otherwise it is
        // 1 or 3, depending on the mode and on whether the account has flex fields. Any mode
        // outside 1 to 6 leaves both output maps unchanged.
        switch (acctReClass) {
            case 1: // 查询明细和附属科目
                //公式上是母，查询不展开，不带维度查询
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    // Case 1 example: an account with selected dimensions queries only itself with
                    // style 2. Without flex fields it queries its direct leaves with style 1, and
                    // with flex fields it queries all leaves with style 3.
                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>(64);
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        // May be null when the account has no direct-leaf entry; the null is put
                        // into the output map as is.
                        Set<Long> directLeafIds = directLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId,1);
                        continue;
                    }

                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
                break;
            case 2: // 查询所有末级科目
                //公式上是母，查询展开
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId,3);
                        continue;
                    }

                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
                break;
            case 3: // 查询直接明细科目
                //公式上是母，查询不展开
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);

                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId,1);
                        continue;
                    }

                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
                break;
            case 4: // 查询附属科目
                //公式上是母, 公占比公式科目不起作用，根据有无辅助维度来确定
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);

                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        acctToAssistStyleMap.put(acctId,1);
                        continue;
                    }

                    acctToAssistStyleMap.put(acctId,1);
                }
                break;
            case 5: // 查询直接明细科目和附属科目
                //公式上是子
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);

                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId,1);
                        continue;
                    }

                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId,1);
                }
                break;
            case 6: // 查询末级科目和附属科目
                //公式上是子
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);

                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId,2);
                        continue;
                    }

                    if (!isContainAssist) {
                        Set<Long> acctIds = new HashSet<>(16);
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId,1);
                        continue;
                    }

                    Set<Long> acctIds = new HashSet<>(16);
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId,1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when the parsed result holds a non-empty dimension map for the account. A flex
     * stored with an empty value set still counts, because only the map's own size is checked.
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }

    /**
     * An account absent from the flex map counts the same as one with an empty flex set: both give
     * false.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        boolean isContainAssist = true;

        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0)
            isContainAssist = false;
        return isContainAssist;
    }

    /**
     * Expects "accounts|dimCode|values|dimCode|values..." text. Example "1001,1002|dA|v1": both
     * numbers are looked up in the number-to-id map, and each found ID maps to the same dimension
     * map {flex of dA: {id of v1}}. Numbers without an ID are dropped silently. Every account of
     * one formula shares that single dimension map instance.
     */
    public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, ReClassNumberIDParam numberIDParam, String acctKeyId) {
        //分别返回公式科目和其维度的Map
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>(64);
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
        // The error is recorded under acctKeyId and parsing goes on; the caller reads the error
        // map afterwards.
        if(StringUtils.isEmpty(accountListStr)){
            Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
            setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString("公式科目数参数为空", "AcctBalParseAction_14", "fi-gl-mservice"), EXCEPTION_LEVEL);
        }
        // The segment before the first "|" holds the account numbers, a range, or nothing.
        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        // Range form is detected by both brackets appearing anywhere, or by a "#", in the account
        // segment.
        boolean isContinueAcct = isContinueNumber(acctsStr);

        //公式若未识别到科目编码，报错提示
        if(StringUtils.isEmpty(acctsStr)){
            Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
            setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString("公式科目数参数为空", "AcctBalParseAction_14", "fi-gl-mservice"), EXCEPTION_LEVEL);
        }

        Map<String, Set<Object>> asstMap = new HashMap<>(8);
        Set<Long> acctIds = new HashSet<>(16);
        // Fills asstMap with the dimension pairs and returns the account segment, which the range
        // branch uses as its lookup key.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        if (isContinueAcct) {
            //科目连续编码
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            if (acctIds != null) {
                for (long acctId : acctIds) {
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }

        } else {
            // With no account segment, accounts are found by a key made of asstMap's flex names,
            // each followed by "*", in HashMap iteration order.
            if (StringUtils.isEmpty(acctsStr)) {
                //科目范围维度
                StringBuilder flexsStr = new StringBuilder();
                Set<String> flexs = asstMap.keySet();
                for (String flex : flexs) {
                    flexsStr = flexsStr.append(flex).append("*");
                }
                Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
                acctIds = flexsToAcctIdsMap.get(flexsStr.toString());
                if (acctIds != null) {
                    for (long acctId : acctIds) {
                        acctIdToAssistMap.put(acctId, asstMap);
                    }
                }else {
                    Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
                    // The message is formatted before it is passed to the resource loader, and an
                    // empty map is returned at once.
                    setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString(String.format("公式科目为空且找不到维度%s对应科目", flexsStr), "AcctBalParseAction_16", "fi-gl-mservice"), EXCEPTION_LEVEL);
                    return acctIdToAssistMap;
                }
            } else {
                // Discrete form: comma-separated account numbers, each resolved on its own.
                String[] accountList = acctsStr.split(",");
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
     * Looser than isRangeValueNumber: the brackets may sit anywhere in the text, not only at its
     * ends.
     */
    private boolean isContinueNumber(String acctAssistListStr) {
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]"))||acctAssistListStr.contains("#");
    }

    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {
        // Adding a space after each "|" keeps trailing empty fields, because String.split drops
        // trailing empty strings. "1001|dA|" would split into 2 parts, while "1001|dA| " splits
        // into 3 ("1001", " dA", " "), and the values are trimmed later.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");
        String accountNumber = "";
        // Example "1001|dA|v1" has 3 parts and (3-1)%2==0, so it is accepted. "1001|dA" has 2
        // parts, so "" is returned and asstMap is left untouched.
        if (accountValues.length == 1) {
            //公式带科目范围维度未带科目编码
            accountNumber = accountValues[0];
        } else if ((accountValues.length - 1) % 2 == 0) {
            //公式带维度或范围维度
            accountNumber = accountValues[0];
        } else {  //公式维度成对出现，否则公式不完整
            return accountNumber;
        }
        // An empty account segment returns before any dimension pair is read, so asstMap stays
        // empty in that case.
        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }

        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();

        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        Map<String, Set<Long>> assistFieldValToIdMap = numberIDParam.getAssistFieldValToIdMap();
        Map<String, Set<String>> filedMap = numberIDParam.getFieldToEntryFieldMap();

        // Dimension code at odd index i, its value text at i+1; the pair count was checked above,
        // so i+1 is in range.
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            //公式维度编码未找到对应余额表维度，过滤
            if (StringUtils.isBlank(flex)) {
                continue;
            }

            Set<Object> valIds = new HashSet<>(16);
            // An empty value stores an empty set for the flex, so no value filter is applied for
            // that dimension.
            if (!StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                //未设置维度值，过滤出并集
            } else {
                String valStr = accountValues[i + 1].trim();
                if (valStr.contains(":")) {
                    // Form "field:v1,v2": replacing ":" by "," and splitting gives [field, v1,
                    // v2]. Keys "dim*field*v1" and "dim*field*v2" are then built for the
                    // field-value lookup.
                    String[] valStrs =accountValues[i + 1].trim().replaceAll("\\:", "\\,").split("\\,");
                    String  fieldNumber =valStrs[0];
                    List<String> assistFieldVals = new ArrayList<>(10) ;
                    for (int j = 1; j < valStrs.length; j++) {
                        assistFieldVals.add(buildKey(new Object [] {assistNumber , fieldNumber,valStrs[j]}));
                    }
                    // With no lookup map or no values, 0L is stored in place of any resolved ID.
                    if(null == assistFieldValToIdMap || assistFieldValToIdMap.isEmpty() || assistFieldVals.isEmpty()){
                        valIds.add(0L);
                    }else{
                        for(String assistFieldVal:assistFieldVals){
                            Set<Long> assistVals =  assistFieldValToIdMap.get(assistFieldVal);
                            if(null != assistVals && !assistVals.isEmpty()){
                                valIds.addAll(assistVals);
                                continue;
                            }
                            // When the key is not found directly, each field-map entry whose set
                            // contains the key rebuilds it from the entry's key and the text after
                            // ":" in the third segment. A later matching entry overwrites the IDs
                            // of an earlier one.
                            for(Map.Entry<String ,Set<String >> fieldMapEntry :filedMap.entrySet()){
                                if(!fieldMapEntry.getValue().contains(assistFieldVal)){
                                    continue;
                                }
                                assistFieldVal = buildKey(new Object[]{fieldMapEntry.getKey(), accountValues[2].split(":")[1]});
                                assistVals =  assistFieldValToIdMap.get(assistFieldVal);
                            }
                            // Still unresolved keys add 0L instead of an ID.
                            if(assistVals == null || assistVals.isEmpty()){
                                valIds.add(0L);
                                continue;
                            }
                            valIds.addAll(assistVals);
                        }
                    }

                } else {
                    boolean isContinue = isContinueNumber(valStr);
                    if (isContinue) {
                        //公式维度值为连续编码
                        Set<Object> valueIdSet = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                        if (valueIdSet != null) {
                            valIds = valueIdSet;
                        }else {
                            valIds.add(0L);
                        }
                    } else {
                        String[] valList = valStr.split(",");
                        for (String valNumber : valList) {
                            // The literal "None" adds a null member to the value set.
                            if ("None".equals(valNumber)) {
                                valIds.add(null);
                            } else {
                                // Discrete values are keyed "dim*number"; an unknown number adds
                                // 0L.
                                valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber) == null ? Long.valueOf(0L) : valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                            }
                        }
                    }
                }
            }
            // Two dimension codes that map to the same flex overwrite each other here; the later
            // one wins.
            asstMap.put(flex, valIds);
        }
        return accountNumber;
    }

    /**
     * Joins parts with "*", the separator used in the keys of the param lookup maps.
     */
    private static String buildKey(Object[] field) {
        return StringUtils.join(field, "*");
    }

    //余额表公式科目表页处理
    public static boolean checkPeriodFormat(String periodStr) {
        if (StringUtils.isBlank(periodStr)) {
            return Boolean.FALSE;
        }
        if (periodStr.endsWith("T")) {
            //调整期
            periodStr = periodStr.substring(0, periodStr.length() - 1);
            if (StringUtils.isBlank(periodStr)) {
                return Boolean.FALSE;
            }
            char[] chars = periodStr.toCharArray();
            for (char ch : chars) {
                if (!Character.isDigit(ch)) {
                    return Boolean.FALSE;
                }
            }
        } else {
            char[] chars = periodStr.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                //offset期间可以是负数，第一位可以是-,其他位必须是数字
                if (i == 0 && '-' == chars[i]) {
                    continue;
                }
                if (!Character.isDigit(chars[i])) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns "year-period". A period of 0 or blank means the current period, a negative number is
     * an offset backwards, and other numbers are taken as they are.
     */
    public static String dealYearAndPeriod(String periodStr, int comPeriod, String comAdjustPeriod, String yearStr, int comYear, Map<String, List<String>> periodFromYearMap) {
        //处理当前的年
        String year = getCurYear(yearStr, String.valueOf(comYear));
        //带T的期间判断
        periodStr = StringUtils.isBlank(periodStr) ? ZERO_PERIOD : periodStr;
        if (periodStr.endsWith("T")) {
            //调整期
            return buildYearAndPeriodKey(year, Integer.parseInt(periodStr.substring(0, periodStr.length() - 1)) + "T");
        }

        int period = Integer.parseInt(periodStr);
        if (period == 0) {
            // The current adjustment period, when given, takes precedence over the ordinary
            // current period.
            return buildYearAndPeriodKey(year, StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod));
        }
        // Trace with periods "1".."12" each year, current "3": -2 gives index 2, and 2+1>2 selects
        // get(0), so "Y-1". -5 fails that test, and with 12 periods in the previous year 12+2+1>5
        // selects get(12+2-5)= "10" of year Y-1.
        if (period < 0) {
            period = Math.abs(period);
            //负数的时候向上找
            String curPeriod = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
            if(Objects.nonNull(periodFromYearMap)){
                //当前年期间是否在期间集合里
                List<String> curYearPeriodList = periodFromYearMap.get(year);
                // A year missing from the map returns the bare "0" rather than a year-period key.
                if(curYearPeriodList == null){//当前公司和年期间缺失
                    return ZERO_PERIOD;
                }
                int index = curYearPeriodList.indexOf(curPeriod);
                if (index + 1 > period) {
                    return buildYearAndPeriodKey(year, curYearPeriodList.get(index - period));
                }
                //当年期间不足查上一年，若上一年也没有，则取0
                List<String> lastYearPeriodList = periodFromYearMap.get(String.valueOf(Integer.parseInt(year) -1));
                if (CollectionUtils.isNotEmpty(lastYearPeriodList) && lastYearPeriodList.size() + index + 1 > period) {
                    return buildYearAndPeriodKey(String.valueOf(Integer.parseInt(year) -1), lastYearPeriodList.get(lastYearPeriodList.size() + index - period));
                }
                // Offsets reaching back more than one year also return "0".
                return ZERO_PERIOD;
            }
        }
        // A positive period is re-parsed so that leading zeros drop: "03" becomes "3".
        return buildYearAndPeriodKey(year, String.valueOf(Integer.parseInt(periodStr)));
    }

    /**
     * Values up to 1000 are offsets added to comYear: blank or "0" gives the current year and "-1"
     * the previous one. Larger values are used as absolute years. Non-numeric text throws
     * NumberFormatException.
     */
    public static String getCurYear(String yearStr, String comYear) {
        yearStr = StringUtils.isBlank(yearStr) ? ZERO_PERIOD : yearStr;
        String year = yearStr;
        //表示偏移
        if (Integer.parseInt(yearStr) <= 1000) {
            //前移或后移写法：偏移量加当前年度
            year = String.valueOf(Integer.parseInt(yearStr) + Integer.parseInt(comYear));
        }
        return year;
    }

    /**
     * Format shared with dealYearAndPeriod and with callers that match period keys.
     */
    public static String buildYearAndPeriodKey(String year, String period) {
        return year + "-" + period;
    }

    /**
     * Builds a table with rows keyed by period type id and columns by year string, each cell
     * holding period numbers in the query's sort order. The previous year of each requested year
     * is queried too, so dealYearAndPeriod can step back. Example: {type: {Y}} queries years Y and
     * Y-1. An empty input map skips the query and returns an empty table.
     */
    public static Table<Long, String, List<String>> queryPeriodFromYear(Map<Long, Set<Integer>> periodTypeToYearNumMap) {
        Table<Long, String, List<String>> periodNumberFromYearTable = HashBasedTable.create();
        //储存年（key是年）
        Set<Integer> periodYearNumSet = new HashSet<>(8);
        periodTypeToYearNumMap.values().forEach(periodYearNumSet::addAll);
        //储存去年
        Set<Integer> preYearNumSet = new HashSet<>(8);
        for (Integer yearNum : periodYearNumSet) {
            preYearNumSet.add(yearNum - 1);
        }
        //合并数据
        periodYearNumSet.addAll(preYearNumSet);
        if (!periodTypeToYearNumMap.keySet().isEmpty()) {
            //查询期间
            List<QFilter> filterList = new ArrayList<>(2);
            filterList.add(new QFilter("periodyear", "in", periodYearNumSet));
            filterList.add(new QFilter("periodtype", "in", periodTypeToYearNumMap.keySet()));
            DataSet periodDataSet = QueryServiceHelper.queryDataSet("queryPeriodFromYear", "bd_period","id,periodtype,periodnumber,periodyear,isadjustperiod", filterList.toArray(new QFilter[0]), "periodyear,periodnumber,isadjustperiod");
            if (periodDataSet != null) {
                for (Row row : periodDataSet) {
                    String year = row.getString("periodyear");
                    String periodNumber = row.getString("periodnumber");
                    boolean isAdjust = row.getBoolean("isadjustperiod");
                    long periodTypeId = row.getLong("periodtype");
                    //调整期处理
                    if (isAdjust && Integer.parseInt(periodNumber) <= 12) {
                        periodNumber += "T";
                    }
                    //按年组织数据
                    if (periodNumberFromYearTable.contains(periodTypeId, year)) {
                        periodNumberFromYearTable.get(periodTypeId, year).add(periodNumber);
                    } else {
                        List<String> periodNumberList = new ArrayList<>(8);
                        periodNumberList.add(periodNumber);
                        periodNumberFromYearTable.put(periodTypeId, year, periodNumberList);
                    }
                }
            }
        }
        return periodNumberFromYearTable;
    }

    /**
     * 公式常用维度处理
     */
    public static Map<String, Set<String>> parseComAssistStr(String comAssistStr) {
        // Same trailing-empty-field trick as parseAssistStr, so a final empty value still yields a
        // part.
        comAssistStr = comAssistStr.replaceAll("\\|", "\\| ");
        String[] comAssistValues = comAssistStr.split("\\|");
        //存储常用附属和对应值编码
        Map<String, Set<String>> comAssistKeyToNumMap = new HashMap<>(8);
        //以|分割，奇数位为常用辅助维度编码，偶数位为常用辅助维度值编码
        for (int i = 0; i < comAssistValues.length; i += 2) {
            String comAssistKey = comAssistValues[i].trim();
            if (!StringUtils.isBlank(comAssistKey)) {
                //用于存储一个维度对应的所有常用辅助维度值编码，考虑公式中存在多个公式的情况，常用辅助维度可能相同，因此需根据key是否存在做累加处理
                Set<String> valueNumberSet = new HashSet<>(128);
                String rangeVals = "";
                String valStr = comAssistValues[i + 1].trim();
                if (!StringUtils.isBlank(valStr)) {
                    String[] valList;
                    if (isRangeValueNumber(valStr)) {
                        //公式维度值为连续编码
                        rangeVals = valStr;
                        Set<String> rangeValNumbers = comAssistKeyToNumMap.get(comAssistKey) == null ? new HashSet<>(128) : comAssistKeyToNumMap.get(comAssistKey);
                        rangeValNumbers.add(rangeVals);
                        comAssistKeyToNumMap.put(comAssistKey, rangeValNumbers);
                    } else {
                        valList = valStr.split(",");
                        valueNumberSet.addAll(Arrays.asList(valList));
                        //有取全属性，new一个putAll处理    （公式校验时会先校验每个常用辅助维度在余额表中怎是否存在，不用处理）
                        Set<String> allValNumberSet = comAssistKeyToNumMap.get(comAssistKey);
                        if (allValNumberSet == null) {
                            allValNumberSet = new HashSet<>(128);
                        }
                        allValNumberSet.addAll(valueNumberSet);
                        comAssistKeyToNumMap.put(comAssistKey, allValNumberSet);
                    }
                } else {
                    // An empty value text replaces whatever values were gathered earlier for that
                    // code with a new empty set.
                    comAssistKeyToNumMap.put(comAssistKey, new HashSet<>());
                }
            }
        }
        return comAssistKeyToNumMap;
    }

    /**
     * 判断当前value是否是连续编码
     *
     * @param valueNum value是常量还是连续编码
     */
    public static boolean isRangeValueNumber(String valueNum) {
        return (valueNum.startsWith("[") && valueNum.endsWith("]")||valueNum.contains("#"));
    }

    /**
     * A blank string is valid unless isCheckBlank is set. Otherwise the parts must pair up and
     * each code must start with "comassist". "comassistA|x" passes, while "comassistA" alone (one
     * part) fails.
     */
    public static boolean checkComAssistFormat(String comDimensionStr, boolean isCheckBlank) {
        if (isCheckBlank && StringUtils.isBlank(comDimensionStr)) {
            return Boolean.FALSE;
        }
        if (StringUtils.isNotBlank(comDimensionStr)) {
            comDimensionStr = comDimensionStr.replaceAll("\\|", "\\| ");
            String[] comAssistKeyAndValues = comDimensionStr.split("\\|");
            //以|分割，奇数位为常用辅助维度编码，偶数位为常用辅助维度值编码  （常用辅助维度和值维度都是成对出现）
            if (comAssistKeyAndValues.length % 2 != 0) {
                return Boolean.FALSE;
            }
            //常用辅助维度不符合格式处理
            for (int i = 0; i < comAssistKeyAndValues.length; i += 2) {
                if (!comAssistKeyAndValues[i].trim().startsWith("comassist")) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        } else {
            //常用辅助维度为空，公式合法
            return Boolean.TRUE;
        }
    }

    /**
     * 获取常用辅助维度值编码对应的辅助维度值ID
     *
     * @param allComAssistToValueNumTable 包含余额表中所有常用辅助维度的离散值编码
     * @param orgNumberToIdMap            组织编码和组织ID对应关系
     * @return 返回余额表中所有常用辅助维度的值对应维度值编码和维度值ID的关系表
     */
    public static Table<String, String, Map<String, Set<Long>>> queryComAssistDispersedValueId(Table<String, String, Set<String>> allComAssistToValueNumTable, Map<String, Long> orgNumberToIdMap) {
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
        // 余额表常用辅助维度值编码 缓存
        for (Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allComAssistToValueNumTable.cellSet()) {
            String orgNumber = allAssistToValueNumberCell.getRowKey();
            long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            if (orgId == 0L) {
                //组织编码没有对应的组织ID
                continue;
            }
            String valueSource = allAssistToValueNumberCell.getColumnKey();
            Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
            if (StringUtils.isNotBlank(valueSource)) {
                String entityId = valueSource;
                boolean isAssistantData = Boolean.FALSE;
                // A source "bos_assistantdata_detail_<group>" queries the assistant-data entity
                // with a group filter. The group id is the text after the prefix plus one more
                // character, so "bos_assistantdata_detail_123" yields 123.
                if (valueSource.startsWith("bos_assistantdata_detail")) {
                    entityId = "bos_assistantdata_detail";
                    isAssistantData = Boolean.TRUE;
                }
                List<QFilter> filters = new ArrayList<>(8);
                //设置查询过滤条件 核算组织
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
                if (isAssistantData) {
                    long groupId = Long.parseLong(valueSource.substring("bos_assistantdata_detail".length() + 1));
                    QFilter groupFilter = new QFilter("group", "=", groupId);
                    filters.add(groupFilter);
                }
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                //当前常用辅助维度码值对应的所有值编码
                Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);
                //当前维度和值维度值Id
                if (comAssistDispersedValIdTable.contains(orgNumber, valueSource) && comAssistDispersedValIdTable.get(orgNumber, valueSource) != null) {
                    //相同key的维度有不同更细维度值，需要累计到方案下
                    Map<String, Set<Long>> allValNumToIdMap = comAssistDispersedValIdTable.get(orgNumber, valueSource);
                    // Merges into an existing cell per value number, creating a set where none
                    // exists, instead of replacing the cell's map.
                    for (Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
                        Set<Long> allValueIdSet = allValNumToIdMap.get(valueNumToIdsEntry.getKey());
                        if (CollectionUtils.isNotEmpty(allValueIdSet)) {
                            allValueIdSet.addAll(valueNumToIdsEntry.getValue());
                        } else {
                            allValueIdSet = new HashSet<>(8);
                            allValueIdSet.addAll(valueNumToIdsEntry.getValue());
                            allValNumToIdMap.put(valueNumToIdsEntry.getKey(), allValueIdSet);
                        }
                    }

                } else {
                    comAssistDispersedValIdTable.put(orgNumber, valueSource, valueNumToIdsMap);
                }
            }
        }
        return comAssistDispersedValIdTable;
    }

    /**
     * 缓存余额表常用辅助维度连续范围值编码和维度值ID对应关系
     *
     * @param allComAssistToRangeNumTable 包含余额表中所有常用辅助维度的连续范围值编码
     * @param orgNumberToIdMap            组织编码和组织ID对应关系
     * @return 返回余额表中所有常用辅助维度的值对应连续范围值编码和维度值ID的关系表
     */
    public static Table<String, String, Map<String, Set<Long>>> queryComAssistRangeValueId(Table<String, String, Set<String>> allComAssistToRangeNumTable, Map<String, Long> orgNumberToIdMap, Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
        //同维度常用辅助维度 直接查询连续范围或者包含连续范围的所有末级离散值
        //考虑同维度下的连续编码范围，可能存在覆盖关系或交叉关系，因此采用map key为范围，value为范围下的值ID关系
        //使用集合关系，如果查询条件是交叉关系，求的是交集，如果是覆盖关系，求的是并集
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();
        //常用辅助连续编码Id缓存
        for (Table.Cell<String, String, Set<String>> allComAssistToRangeNumCell : allComAssistToRangeNumTable.cellSet()) {
            String orgNumber = allComAssistToRangeNumCell.getRowKey();
            long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            // 组织编码没有对应的组织ID
            if (orgId == 0L) {
                continue;
            }
            String valueSource = allComAssistToRangeNumCell.getColumnKey();
            Set<String> rangeValueNumSet = allComAssistToRangeNumCell.getValue();
            if (StringUtils.isNotBlank(valueSource)) {
                String entityId = valueSource;
                boolean isAssistantData = Boolean.FALSE;
                if (valueSource.startsWith("bos_assistantdata_detail")) {
                    entityId = "bos_assistantdata_detail";
                    isAssistantData = Boolean.TRUE;
                }
                List<QFilter> filters = new ArrayList<>(8);
                //设置查询过滤条件 核算组织
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
                if (isAssistantData) {
                    long groupId = Long.parseLong(valueSource.substring("bos_assistantdata_detail".length() + 1));
                    QFilter groupFilter = new QFilter("group", "=", groupId);
                    filters.add(groupFilter);
                }
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                //当前维度连续编码范围值key和末级id列表
                Map<String, Set<Long>> rangeValNumToIdMap = new HashMap<>(8);
                // Reuses an existing map for the cell so results accumulate under the same
                // (organization, source).
                if (comAssistRangeValIdTable.contains(orgNumber, valueSource) && comAssistRangeValIdTable.get(orgNumber, valueSource) != null) {
                    rangeValNumToIdMap = comAssistRangeValIdTable.get(orgNumber, valueSource);
                }
                for (String rangeValueNum : rangeValueNumSet) {
                    boolean isClassify = rangeValueNum.contains("#");
                    DataSet assistDataSet = null;
                    if (isClassify) {
                        assistDataSet = queryAssistValByGroup(rangeValueNum, entityId, standardMap, groupMap);
                    } else {
                        // Drops the first and last characters: "[A01,A05]" becomes "A01,A05",
                        // split into bounds A01 and A05.
                        String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                        String[] continueValNum = rangeValue.split(",");
                        //当前值在连续编码范围内的末级值
                        assistDataSet = queryContinueNumber(Arrays.asList(continueValNum), filters, ("masterid"), entityId);
                    }

                    // 编码范围对应的所有ID
                    Set<Object> rangeValueIdSet = new HashSet<>(8);
                    if (assistDataSet != null) {
                        for (Row assist : assistDataSet) {
                            rangeValueIdSet.add(assist.getLong("masterid"));
                        }
                    }
                    // 存在父子结构，查树叶
                    Set<Object> allRangeValIdSet = new HashSet<>(8);
                    // 直接使用union，非连续的分类，在分类下级下进行区间过滤的情况下就只能取非连续分类的所有子
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValIdSet.addAll(rangeValueIdSet);
                    }
                    if (detailHelper.hasParent(entityId)) {
                        //当前父节点下编码范围内所有ID [父或者子编号范围内查totalDetailAssistMap中所有末级]
                        Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, rangeValueIdSet, filters);
                        allRangeValIdSet.addAll(detailAssistIdSet);
                    }
                    // IDs may arrive as any Object type, so each is parsed from its string form
                    // into a Long.
                    Set<Long> allRangeValueIdSet = allRangeValIdSet.stream().map(valueId -> Long.parseLong(valueId.toString())).collect(Collectors.toSet());
                    rangeValNumToIdMap.put(rangeValueNum, allRangeValueIdSet);
                }
                comAssistRangeValIdTable.put(orgNumber, valueSource, rangeValNumToIdMap);
            }
        }
        return comAssistRangeValIdTable;
    }

    /**
     * #号后分类下所有末级查询
     */
    public static DataSet queryAssistValByGroup(String categoryNumber, String entityId, Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
        // Drops the first three characters of the entity id to name the detail column selected as
        // masterid.
        String groupKey = entityId.substring(3);
        // Text "std#group": the part before "#" is the standard number, the part after is the
        // category number or range.
        String[] categoryList = categoryNumber.split("#");
        String standardNumber = categoryList[0];
        long standardId = 0;
        // The standard id is cached under "entity*std". If several rows match, the last one wins;
        // if none match, 0 is cached and used.
        if (standardMap.get(entityId + "*" + standardNumber) == null) {
            //获取维度字典值
            DataSet standardSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId + "groupstandard", "id", new QFilter[]{new QFilter("number", "=", standardNumber)},null);
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber);
        }
        String groupNumber = categoryList[1];
        DataSet assistDataSet = null;
        // The DataSet is cached under "entity*group", so repeat calls for the same category reuse
        // the same DataSet object.
        if (groupMap.get(entityId + "*" + groupNumber) == null) {
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            QFilter groupIdFilter = new QFilter("group", "in", allGroupIds);
            QFilter standardIdFilter = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            //查询#号分类下所有末级
            assistDataSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId + "groupdetail", sel, new QFilter[]{groupIdFilter, standardIdFilter},null);
            groupMap.put(entityId + "*" + groupNumber, assistDataSet);
        } else {
            assistDataSet = groupMap.get(entityId + "*" + groupNumber);
        }
        return assistDataSet;
    }

    /**
     * Loads categories from "<entity>group" either by a "[a,b]" number range or by a
     * comma-separated list, then descends through children. It returns every category reached,
     * non-leaf ones included. A range that does not split into exactly two bounds runs no query
     * and returns an empty set.
     */
    public static Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        entityId = entityId + "group";
        String[] assistContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        if (categoryNumber.startsWith("[")) {
            //编码范围
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assistContinueNumbers = categoryNumber.split(",");
            if (assistContinueNumbers.length == 2) {
                dataSet = queryContinueNumber(Arrays.asList(assistContinueNumbers), new ArrayList<>(), sel, entityId);
            }
        } else {
            //常量
            String[] categoryList = categoryNumber.split(",");
            QFilter numberFilter = new QFilter("number", "in", categoryList);
            dataSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId, sel, new QFilter[]{numberFilter},null);
        }
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        getAllLeaf(noLeafIds, entityId, allIds);
        return allIds;
    }

    /**
     * Every row's id goes into allIds. Non-leaf ids also go into noLeafIds as the next level to
     * expand; a null DataSet changes nothing.
     */
    public static void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
        if (childSet == null) {
            return;
        }
        for (Row row : childSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                allIds.add(id);
            } else {
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
    }

    /**
     * Runs one query per tree level: it finds the children of the current non-leaf ids, then
     * clears and refills the caller's set and recurses. It stops when a level has no non-leaf
     * rows, so recursion depth equals tree depth and noLeafIds ends empty.
     */
    public static void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if (noLeafIds.isEmpty()) {
            return;
        }
        QFilter parentFilter = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId, sel, new QFilter[]{parentFilter},null);
        noLeafIds.clear();
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * 根据范围过滤数据
     *
     * @param assistNumbers 前为最小，后为最大
     * @param filters       权限过滤条件
     */
    public static DataSet queryContinueNumber(List<String> assistNumbers, List<QFilter> filters, String sel, String entityName) {
        //连续编码最小值
        String startNumber = assistNumbers.get(0);
        //连续编码最大值
        String endNumber = assistNumbers.get(1);
        QFilter filterMin = new QFilter("number", ">=", startNumber);
        //查询连续编码集合，包含结尾
        QFilter filterMax = new QFilter("number", "<=", endNumber);
        // The filters are copied so the caller's list does not gain the bound filters.
        List<QFilter> filterList = new ArrayList<>(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        return QueryServiceHelper.queryDataSet("AcctFloatContext.queryContinueNumber", entityName, sel, filterList.toArray(new QFilter[0]), "number");
    }

    //处理正常和调整期,如果为空,默认返回0
    public static String getPeriodParam(String periodParam) {
        if (StringUtils.isNotBlank(periodParam)) {
            return periodParam;
        }
        return "0";
    }

    /**
     * One entry per formula id: a later call replaces the message under "v" and the code under
     * "type".
     */
    public static void setErrorMessage(Map<String, Map<String, Object>> allErrorMessageMap, String formulaId, String errorMessage, int errorType) {
        // 初始化Map并存储错误信息，同一个公式多个错误采用覆盖
        Map<String, Object> errorMessageMap = allErrorMessageMap.computeIfAbsent(formulaId, k -> new HashMap<>(8));
        errorMessageMap.put("v", errorMessage);
        errorMessageMap.put("type", errorType);
    }

    /**
     * Queries organizations in batches of BATCH_SIZE numbers, so 2500 numbers run 3 queries of
     * 1000, 1000 and 500. Each DataSet is closed by try-with-resources, and an empty input set
     * runs no query.
     */
    public static Map<String, Long> getOrgNumIdMap(Set<String> orgNumberSet) {
        Map<String, Long> orgNumIdMap = new HashMap<>();

        Lists.partition(Arrays.asList(orgNumberSet.toArray()), BATCH_SIZE).forEach(batch -> {
            try (DataSet dt = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(),"bos_org", "id,number", new QFBuilder("number", "in", batch).toArray(),null);) {
                Row row = null;
                while (dt.hasNext()) {
                    row = dt.next();
                    String number = row.getString("number");
                    long orgId = row.getLong("id");
                    orgNumIdMap.put(number, orgId);
                }
            }

        });

        return orgNumIdMap;
    }

    /**
     * Rebuilds the "code|v1,v2|code2|v3" text that parseComAssistStr reads. {comassistA: [x, y]}
     * gives "comassistA|x,y". It returns null when the key is absent and "" for an empty map.
     */
    public static String getComAssistFromBCM(Map<String, Object> acctMap) {
        if (acctMap.get(COMMON_ASSIST) == null) {
            return null;
        }
        Map<String ,? extends Collection<String>> comAssistMap = (Map<String, ? extends Collection<String>>) acctMap.get(COMMON_ASSIST);
        StringBuilder comAssistSB = new StringBuilder();
        for (Map.Entry<String, ? extends Collection<String>> comAssistEntry : comAssistMap.entrySet()) {
            String comAssistKey = comAssistEntry.getKey();
            String comAssistVal = String.join(",", comAssistEntry.getValue());
            comAssistSB.append(comAssistKey).append("|").append(comAssistVal).append("|");
        }
        if (comAssistSB.length() > 0) {
            // Removes the "|" appended after the last value. An entry with no values therefore
            // ends as "code|", which still parses as an empty value.
            comAssistSB.delete(comAssistSB.length() - 1, comAssistSB.length());
        }
        return comAssistSB.toString();
    }
}
