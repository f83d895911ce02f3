/*
 * Turns a formula's account parameter string into a map from account id to dimension member
 * filters. The string is split on "|". The first segment names accounts, either as a comma list
 * looked up number by number, or, when it holds both "[" and "]" or a "#", as one range key looked
 * up in the range map. The remaining segments alternate dimension number and value list and are
 * resolved by parseAssistStr. Every account id found maps to the same dimension map instance, and
 * problems are reported by putting a message under acctKeyId in the parameter's error map.
 */
package kd.fi.gl.acccurrent.formater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class AccountNumberIDFormater {


    /**
     * 解析科目核算维度组合
     *
     * @param accountListStr 科目和核算维度组合字符串
     * @param numberIDParam  成员和编码缓存信息
     * @param acctKeyId      错误信息的key
     * @return 科目id到核算维度成员id(按维度字段分组)的映射
     */
    public static Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, AccountNumIDParam numberIDParam, String acctKeyId) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
        // An empty input yields an empty map plus an error entry, so callers must inspect the
        // error map rather than expect an exception.
        if (StringUtils.isEmpty(accountListStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空", "AccountNumberIDFormater_0", "fi-gl-mservice"));
            return new HashMap<>();
        }
        String[] accountValues = accountListStr.split("\\|");//拆分科目
        String acctsStr = accountValues[0];
        boolean isContinueAcct = isContinueNumber(acctsStr);
        // Unlike the check above, an empty account segment such as in "|dept|D01" records the
        // error but parsing goes on.
        if (StringUtils.isEmpty(acctsStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空", "AccountNumberIDFormater_0", "fi-gl-mservice"));
        }
        //accountId --  assist Ids {NUMBER：ids}
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap();
        Map<String, Set<Object>> asstMap = new HashMap<>();
        Set<Long> acctIds = new HashSet<>();
        // The whole input is passed, not acctsStr; the returned first segment is the key used for
        // the range lookup below.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        if (isContinueAcct) {
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            // All ids share the one asstMap instance, so a change to the dimension sets of one
            // account shows for all of them.
            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            String[] accountList = acctsStr.split(",");
            for (String acctNumberStr : accountList) {
                // Numbers absent from the map are skipped: for "1001,9999" with only 1001 known,
                // the result has one entry.
                Long acctId = numberToIdMap.get(acctNumberStr);
                if (acctId != null) {
                    acctIds.add(acctId);
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }
        }
        return acctIdToAssistMap;
    }


    /**
     * 判断科目和核算维度是否是码段
     */
    private static boolean isContinueNumber(String acctAssistListStr) {
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) || acctAssistListStr.contains("#") ? true : false;
    }

    /**
     * 解析核算维度
     */
    private static String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, AccountNumIDParam numberIDParam) {
        // A space after each "|" keeps trailing empty segments, which String.split drops:
        // "1001|dept|" becomes "1001| dept| " and splits into three parts, so the pair check
        // passes and the value reads as empty after trim.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");//拆分科目
        String accountNumber = "";
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {//分未有值和组内有值
            // Segments after the first must come as dimension/value pairs; an odd count returns ""
            // and leaves asstMap empty.
            if ((accountValues.length - 1) % 2 != 0) {
                return accountNumber;
            }
            //本组内部分
            accountNumber = accountValues[0];
        }
        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }
        //核算维度存入map 核算项目ID --> 核算项目成员ID
        //1、判断是否有核算维度组
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        for (int i = 1; i < accountValues.length; i = i + 2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            // Dimension numbers with no flex field mapping are ignored.
            if (!StringUtils.isBlank(flex)) {
                Set<Object> valIds = new HashSet();
                // A blank value still stores an empty set under the flex field.
                if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                    String valStr = accountValues[i + 1].trim();
                    boolean isContinue = isContinueNumber(valStr);
                    if (isContinue) {//码段
                        // Keys join dimension number and value with "*": dimension "dept" with
                        // "D01,D02" looks up "dept*D01" and "dept*D02", and a range looks up
                        // "dept*" plus the whole range text.
                        valIds = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                    } else {//逐个编码
                        String[] valList = valStr.split(",");
                        for (String valNumber : valList) {
                            valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                        }
                    }
                }
                asstMap.put(flex, valIds);
            }
        }
        return accountNumber;
    }
}
