/*
 * Turns a formula's account-and-assist string into account ids and a map from flex field to assist
 * value objects, using the lookup maps held by the AccountNumIDParam passed in. The string is
 * split on '|': the first segment is the account part, and the rest alternate between an assist
 * number and its value list. An account part with both '[' and ']', or with '#', is looked up
 * whole in the range map; otherwise each comma-separated number is looked up on its own. An empty
 * string or account part puts an error into the param's error map under the given key.
 */
package kd.fi.gl.acccurrentfloat.formater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 将编码转换ID或对象
 *
 */
public class AccountNumberIDFormater{
    /**
     * @param accountListStr   包含科目和核算项目
     * @param numberIDParam        上下文环境
     * @param acctKeyId       全局键值
     * @return item1 科目id、 item2 核算维度到核算项目值的映射
     */
    public static Tuple<Set<Long>, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, AccountNumIDParam numberIDParam, String acctKeyId) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();

        if(StringUtils.isEmpty(accountListStr)){
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空","AccountNumberIDFormater_0", "fi-gl-mservice", new Object[0]));
        }

        //判断科目是否为区间格式
        String [] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        // A range account part is resolved as one key, while a comma list is resolved number by
        // number.
        boolean isContinueAcct = isContinueNumber(acctsStr);
        if (StringUtils.isEmpty(acctsStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空","AccountNumberIDFormater_0", "fi-gl-mservice", new Object[0]));
        }

        Map<String, Set<Object>> asstMap = new HashMap<>();
        Set<Long> acctIds = new HashSet<>();
        // parseAssistStr fills asstMap as a side effect and returns the account segment, which is
        // the key for the range lookup below; it returns an empty string when the assist segments
        // do not come in number/value pairs.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        if (isContinueAcct) {
            // The set stored in the range map is returned as is, replacing the empty set made
            // above.
            acctIds = rangeNumberToIdsMap.get(accountNumber);
        } else {
            String[] accountList = acctsStr.split(",");
            for (String acctNumberStr : accountList) {
                Long acctId = numberToIdMap.get(acctNumberStr);
                // Unknown account numbers are skipped, so the set can come back empty;
                // AgeFormulaBuildMap treats an empty set as an error for the formula.
                if (acctId != null) {
                    acctIds.add(acctId);
                }
            }
        }
        return new Tuple<>(acctIds, asstMap);
    }

    /**
     * 判断编码是否连续（区间）
     * eg.[]
     */
    private static boolean isContinueNumber(String acctAssistListStr) {
        // True for a bracketed form or a '#' form; a plain comma list gives false.
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) || acctAssistListStr.contains("#");
    }



    /** 解析核算项目参数，并将结果保存Map中；返回科目字符串 **/
    private static String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, AccountNumIDParam numberIDParam ) {
        // Example: '1001|P001|' becomes '1001| P001| ', which splits into three parts instead of
        // two, so a missing last value still keeps its slot; the parts are trimmed later.
        accountStr = accountStr.replaceAll("\\|", "\\| "); //防止split丢弃末尾的空值
        String [] accountValues = accountStr.split("\\|");
        String accountNumber = "";

        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // After the account part, segments must pair up as assist number and value; 'A|P001'
            // leaves one extra segment, so an empty account string is returned and nothing is
            // filled.
            if ((accountValues.length-1) % 2 != 0) {
                return accountNumber;
            }
            accountNumber = accountValues[0];
        }

        if(StringUtils.isEmpty(accountNumber)){
            return accountNumber;
        }

        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Set<Object>>  valNumberToIdsMap =  numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>>  valRangeNumberToIdsMap =  numberIDParam.getassistValRangeNumberToObjsMap();
        // Odd indexes hold assist numbers and the next index holds their values; assist numbers
        // with no flex mapping are skipped.
        for (int i = 1; i < accountValues.length; i+=2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            if (StringUtils.isBlank(flex)) {
                continue;
            }
            Set<Object> valIds = new HashSet<>();

            //确定有某一个核算项目后，判断是否有核算项目值
            if (StringUtils.isNotEmpty(accountValues[i+1].trim())) {
                String valStr = accountValues[i+1].trim();
                boolean isContinue = isContinueNumber(valStr);
                if (isContinue) {   //范围编码
                    // A range value is looked up whole under the key assistNumber*value.
                    valIds = valRangeNumberToIdsMap.get(assistNumber + "*"+valStr);
                } else {
                    String[] valList = valStr.split(",");
                    for (String valNumber : valList) {
                        // Each key is assistNumber*valueNumber; a number with no match puts null
                        // into the set instead of being skipped.
                        if (valNumberToIdsMap.get(assistNumber + "*"+valNumber) != null) {
                            valIds.addAll(valNumberToIdsMap.get(assistNumber + "*"+valNumber));
                        } else {
                            valIds.add(null); //有值为空的情况，如CF000001|P001|,
                        }
                    }
                }
            }
            asstMap.put(flex, valIds);
        }
        return accountNumber;
    }
}
