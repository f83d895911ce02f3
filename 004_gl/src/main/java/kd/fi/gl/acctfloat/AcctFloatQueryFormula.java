package kd.fi.gl.acctfloat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.AcctUtil;

/**
 * AcctFloat formula query
 * 取数公式解析
 */
public class AcctFloatQueryFormula {
    private static final String FLOAT_KEY = "@";
    private static final String CONTRA_KEY = "Y";

    /**
     * Formula key in business, such as C3
     */
    private String formulaKey;

    /**
     * Org number in formula, falls back to the common org when blank
     */
    private String orgNumber;

    /**
     * Book type number in formula, falls back to the main book type when blank
     */
    private String bookTypeNumber;

    /**
     * Account numbers in formula, separated by commas
     */
    private Map<String, DynamicObject> accountNumberToDynMap;

    /**
     * Account continue number set in formula, such as [100101|100501]
     */
    private Set<String> accountContinueNumberSet;

    /**
     * Assist number to directional value numbers in formula
     */
    private Map<String, List<String>> assistToValueNumberMap;

    /**
     * Assist number to directional range values in formula
     */
    private Map<String, List<String>> assistToRangeValueMap;

    /**
     * Assist numbers with blank value in formula, meaning all values
     */
    private Set<String> allValueAssistNumberSet;

    /**
     * Float assist numbers in formula, marked with @
     */
    private List<String> floatAssistNumberList;

    /**
     * Fetch type in formula, upper case
     */
    private String fetchType;

    /**
     * Fiscal year in formula, 0 when blank
     */
    private int year;

    /**
     * Period in formula, "0" when blank
     */
    private String period;

    /**
     * Currency in formula
     */
    private String currency;

    /**
     * Accounts reclassification type in formula
     */
    private int reClassType;

    /**
     * Whether contra account is used, "Y" in formula
     */
    private boolean contraAccount;

    /**
     * Formula error message
     */
    private String errorMsg;

    /**
     * Float result in formula: combination to balance
     */
    private Map<Map<String, Object>, BigDecimal> resultMap;

    /**
     * Current formula query result map, key is combination, value is account no to amt map
     */
    Map<Map<String, Object>, Map<String, BigDecimal>> combinationToAmountByAccountMap;

    /**
     * Current formula query result map, key is combination, value is assist group to amt map
     */
    Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> combinationToAmountByAssgrpMap;

    /**
     * User-defined aux group
     */
    private String comAssistStr;

    private Map<String, Set<String>> comAssistToValNumMap;

    /**
     * Parse formula with the common query parameters
     *
     * @param acctParam
     * @param formulaKey
     * @param formulaParam
     */
    public AcctFloatQueryFormula(AcctFloatQueryParam acctParam, String formulaKey, List<String> formulaParam) {
        this.formulaKey = formulaKey;
        initFormula(acctParam, formulaParam);
    }

    /**
     * Init formula
     *
     * @param acctParam
     * @param formulaParam
     */
    private void initFormula(AcctFloatQueryParam acctParam, List<String> formulaParam) {
        // formulaParam is positional: 0 org, 1 book type, 2 account and assist string, 3 fetch
        // type, 4 year, 5 period, 6 currency, then optional 7 reclass type, 8 contra flag, 9 aux
        // group. Indexes 0 to 6 must exist or get throws.
        this.orgNumber = StringUtils.isNotBlank(formulaParam.get(0)) ? formulaParam.get(0) : acctParam.getComOrgNumber();
        this.bookTypeNumber = StringUtils.isNotBlank(formulaParam.get(1)) ? formulaParam.get(1) : acctParam.getMainBookTypeNumber();
        // Float assist values are taken from the ref param map, so a missing entry there leaves a
        // null value list for that assist.
        parseAccountAndAssist(formulaParam.get(2), acctParam.getRefParamMap());
        this.fetchType = formulaParam.get(3).toUpperCase();
        // A non-numeric year throws NumberFormatException; blank gives 0.
        this.year = StringUtils.isNotBlank(formulaParam.get(4))?Integer.parseInt(formulaParam.get(4)):0;
        this.period = StringUtils.isNotBlank(formulaParam.get(5))?formulaParam.get(5):"0";
        this.currency = formulaParam.get(6);
        // Indexes 7 to 9 are optional, so each is guarded by a size check before get; a blank
        // reclass type falls back to the common one.
        this.reClassType = formulaParam.size() > 7 && StringUtils.isNotBlank(formulaParam.get(7)) ? Integer.parseInt(formulaParam.get(7)) : acctParam.getComAcctReClass();
        // Only an exact "Y" turns the contra account on; "y" or any other value leaves it off.
        this.contraAccount = formulaParam.size() > 8 && CONTRA_KEY.equals(formulaParam.get(8));
        this.resultMap = new HashMap<>(8);
        this.combinationToAmountByAccountMap = new HashMap<>(8);
        this.combinationToAmountByAssgrpMap = new HashMap<>(8);
        this.comAssistStr = formulaParam.size() > 9 && StringUtils.isNotBlank(formulaParam.get(9)) ? formulaParam.get(9) : acctParam.getComAssistStr();
        this.comAssistToValNumMap = new HashMap<>(8);
        // The aux group map stays empty unless the string passes the format check, so callers
        // never see a null map.
        if (AcctUtil.checkComAssistFormat(this.comAssistStr, Boolean.TRUE)) {
            this.comAssistToValNumMap = AcctUtil.parseComAssistStr(this.comAssistStr);
        }
    }

    /**
     * Parse account and assist string into account numbers and assist value maps
     */
    private void parseAccountAndAssist(String accountAndAssistStr, Map<String, Object> floatParam) {
        // A space after each separator keeps trailing empty values when splitting
        accountAndAssistStr = accountAndAssistStr.replaceAll("\\|", "\\| ");
        // After the space is added, "1001|A|" becomes "1001| A| ", which splits to ["1001", " A",
        // " "], so the last assist keeps a blank value that the loop reads as "all values".
        String[] accountAndAssistSplit = accountAndAssistStr.split("\\|");
        String accountStr = accountAndAssistSplit[0];
        this.accountContinueNumberSet = new HashSet<>(8);
        this.accountNumberToDynMap = new HashMap<>(8);
        // A range or # expression is kept whole rather than split on commas, since its own
        // separators belong to the expression.
        if (isContinueNumber(accountStr)) {
            this.accountContinueNumberSet.add(accountStr);
        } else {
            // Key is account number, value is filled in later
            String[] accountNumbers = accountStr.split(",");
            for (String accountNumber : accountNumbers) {
                this.accountNumberToDynMap.put(accountNumber, null);
            }
        }
        this.assistToValueNumberMap = new HashMap<>(8);
        this.assistToRangeValueMap = new HashMap<>(8);
        this.allValueAssistNumberSet = new HashSet<>(8);
        this.floatAssistNumberList = new ArrayList<>(8);
        // Items after the account come in assist/value pairs. An odd count would make index + 1
        // run past the end of the array.
        for (int index = 1; index < accountAndAssistSplit.length; index += 2) {
            String assistNumber = accountAndAssistSplit[index].trim();
            String valueNumber = accountAndAssistSplit[index + 1].trim();
            // "@" marks a float assist: its values come from the ref params and its number is also
            // kept, in order, in floatAssistNumberList.
            if (FLOAT_KEY.equals(valueNumber)) {
                assistToValueNumberMap.put(assistNumber, (List<String>) floatParam.get(assistNumber));
                this.floatAssistNumberList.add(assistNumber);
            } else if (StringUtils.isBlank(valueNumber)) {
                this.allValueAssistNumberSet.add(assistNumber);
            } else if (isContinueNumber(valueNumber)) {
                // Several ranges may be given for one assist, so they are gathered in a list
                // instead of overwriting each other.
                List<String> rangeValueList = this.assistToRangeValueMap.computeIfAbsent(assistNumber, key -> new ArrayList<>(8));
                rangeValueList.add(valueNumber);
            } else {
                // A later fixed value list for the same assist replaces an earlier one in this
                // map.
                assistToValueNumberMap.put(assistNumber, new ArrayList<>(Arrays.asList(valueNumber.split(","))));
            }
        }
    }

    /**
     * Whether is continue number expression, such as: [100101|100501], or contains #
     */
    private boolean isContinueNumber(String valueNumber) {
        // && binds tighter than ||, so this reads as (bracketed) or (contains #).
        return valueNumber.startsWith("[") && valueNumber.endsWith("]") || valueNumber.contains("#");
    }

    /**
     * Get period type id
     *
     * @param accountBookMap
     * @return
     */
    public Long getPeriodTypeId(Map<String, DynamicObject> accountBookMap) {
        // Book map keys are org number and book type number joined by "*", for example "1001*01".
        DynamicObject accountBook = accountBookMap.get(this.orgNumber + "*" + this.bookTypeNumber);
        if (accountBook != null) {
            return accountBook.getLong("periodtype_id");
        }
        // 0 is returned when no book matches this formula's org and book type.
        return 0L;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public Map<String, DynamicObject> getAccountNumberToDynMap() {
        return accountNumberToDynMap;
    }

    public void setAccountNumberToDynMap(Map<String, DynamicObject> accountNumberToDynMap) {
        this.accountNumberToDynMap = accountNumberToDynMap;
    }

    public Set<String> getAccountContinueNumberSet() {
        return accountContinueNumberSet;
    }

    public void setAccountContinueNumberSet(Set<String> accountContinueNumberSet) {
        this.accountContinueNumberSet = accountContinueNumberSet;
    }

    public Map<String, List<String>> getAssistToValueNumberMap() {
        return assistToValueNumberMap;
    }

    public void setAssistToValueNumberMap(Map<String, List<String>> assistToValueNumberMap) {
        this.assistToValueNumberMap = assistToValueNumberMap;
    }

    public Map<String, List<String>> getAssistToRangeValueMap() {
        return assistToRangeValueMap;
    }

    public void setAssistToRangeValueMap(Map<String, List<String>> assistToRangeValueMap) {
        this.assistToRangeValueMap = assistToRangeValueMap;
    }

    public Set<String> getAllValueAssistNumberSet() {
        return allValueAssistNumberSet;
    }

    public void setAllValueAssistNumberSet(Set<String> allValueAssistNumberSet) {
        this.allValueAssistNumberSet = allValueAssistNumberSet;
    }

    public List<String> getFloatAssistNumberList() {
        return floatAssistNumberList;
    }

    public void setFloatAssistNumberList(List<String> floatAssistNumberList) {
        this.floatAssistNumberList = floatAssistNumberList;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getReClassType() {
        return reClassType;
    }

    public void setReClassType(int reClassType) {
        this.reClassType = reClassType;
    }

    public boolean isContraAccount() {
        return contraAccount;
    }

    public void setContraAccount(boolean contraAccount) {
        this.contraAccount = contraAccount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Map<String, Object>, BigDecimal> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Map<String, Object>, BigDecimal> resultMap) {
        this.resultMap = resultMap;
    }

    public Map<Map<String, Object>, Map<String, BigDecimal>> getCombinationToAmountByAccountMap() {
        return combinationToAmountByAccountMap;
    }

    public void setCombinationToAmountByAccountMap(Map<Map<String, Object>, Map<String, BigDecimal>> combinationToAmountByAccountMap) {
        this.combinationToAmountByAccountMap = combinationToAmountByAccountMap;
    }

    public Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> getCombinationToAmountByAssgrpMap() {
        return combinationToAmountByAssgrpMap;
    }

    public void setCombinationToAmountByAssgrpMap(Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> combinationToAmountByAssgrpMap) {
        this.combinationToAmountByAssgrpMap = combinationToAmountByAssgrpMap;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }

    public Map<String, Set<String>> getComAssistToValNumMap() {
        return comAssistToValNumMap;
    }

    public void setComAssistToValNumMap(Map<String, Set<String>> comAssistToValNumMap) {
        this.comAssistToValNumMap = comAssistToValNumMap;
    }
}
