package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;

/**
 * 重分类取数公式: one formula of a reclassification fetch. The balance rows that match it are added with
 * addValue; getAmtResult gives its value. The fetch type picks the balance fields (local ones for the
 * base currency). For reclassification fetch types (debit "J..." / credit "D...") only balances on the
 * fetch type's side count, judged per row, or per account (assist style 1 and contra accounts, which
 * also total per assist value (style 2) or per assist group (style 3)); credit amounts come out
 * positive. Balance fetch types are finally signed by the accounts' direction.
 */
public class FormulaParam {
    private static final String CONTRA_KEY = "Y";

    private final String key;
    private final String fetchType;
    private final int acctReClass;
    private final String formulaDc;
    private final Set<String> allFlexs;
    /** leaf account number -> assist style (1 by account, 2 chosen assist values, 3 by assist group) */
    private final Map<String, Integer> leafAcctToStyleMap;
    private final boolean baseCurrency;
    private final boolean contraAccount;
    private final Map<String, Set<Long>> comAssistIdMap;
    private final Object[] balanceFieldIndex;
    private final boolean reClass;
    private final boolean debitSide;
    private String errorMsg;
    private BigDecimal amount = BigDecimal.ZERO;
    private final Map<Object, BigDecimal> groupAmounts = new HashMap<>(8);

    public FormulaParam(String key, String fetchType, int acctReClass, String formulaDc, Set<String> allFlexs,
                        Map<String, Integer> leafAcctToStyleMap, boolean baseCurrency, String contraAccount,
                        Map<String, Set<Long>> comAssistIdMap) {
        this.key = key;
        this.fetchType = fetchType;
        this.acctReClass = acctReClass;
        this.formulaDc = formulaDc;
        this.allFlexs = allFlexs;
        this.leafAcctToStyleMap = leafAcctToStyleMap;
        this.baseCurrency = baseCurrency;
        this.contraAccount = CONTRA_KEY.equalsIgnoreCase(contraAccount);
        this.comAssistIdMap = comAssistIdMap;
        Map<String, Object[]> indexes = BCMBalanceIndexParam.getFetchTypeIndex();
        Object[] index = indexes.get(fetchType + (baseCurrency ? "_L" : ""));
        if (index == null && fetchType != null && fetchType.startsWith("L")) {
            index = indexes.get(fetchType.substring(1) + "_L");
        }
        if (index == null) {
            errorMsg = String.format(ResManager.loadKDString("%s取数类型不支持", "FormulaParam_0", "fi-gl-mservice"), fetchType);
        }
        this.balanceFieldIndex = index;
        this.reClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        this.debitSide = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
    }

    /** Adds one matching balance row (fields named as in BCMBalanceIndexParam, account = number, hg = assist group). */
    public synchronized void addValue(Row row) {
        if (balanceFieldIndex == null) {
            return;
        }
        BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);
        if (!reClass) {
            amount = amount.add(amtRow);
            return;
        }
        String account = row.getString("account");
        Integer style = leafAcctToStyleMap == null ? null : leafAcctToStyleMap.get(account);
        int assistStyle = style == null ? 1 : style;
        Object group = null;
        if (assistStyle == 1 || (!contraAccount && assistStyle == 2 && (acctReClass == 4 || acctReClass == 5))) {
            group = account;
        } else if (contraAccount && assistStyle == 2) {
            Map<String, Object> flexValues = new HashMap<>(8);
            for (String flex : allFlexs) {
                flexValues.put(flex, row.get(flex));
            }
            group = flexValues;
        } else if (contraAccount) {
            group = "hg:" + row.getString("hg");
        }
        if (group != null) {
            groupAmounts.merge(group, amtRow, BigDecimal::add);
        } else if (onSide(amtRow)) {
            amount = amount.add(amtRow);
        }
    }

    private boolean onSide(BigDecimal value) {
        return debitSide ? value.signum() > 0 : value.signum() < 0;
    }

    public synchronized BigDecimal getAmtResult() {
        BigDecimal result = amount;
        for (BigDecimal groupAmount : groupAmounts.values()) {
            if (onSide(groupAmount)) {
                result = result.add(groupAmount);
            }
        }
        if (reClass && !debitSide) {
            result = result.negate();
        }
        if (BCMBalanceIndexParam.getFetchType_y().contains(fetchType)) {
            result = result.multiply(new BigDecimal(formulaDc == null || formulaDc.isEmpty() ? "1" : formulaDc));
        }
        return result;
    }

    public String getKey() {
        return key;
    }

    public String getFetchType() {
        return fetchType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isBaseCurrency() {
        return baseCurrency;
    }

    public Map<String, Set<Long>> getComAssistIdMap() {
        return comAssistIdMap;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>(4);
        parts.add(key);
        parts.add(fetchType);
        parts.add(acctReClass);
        parts.add(formulaDc);
        return "FormulaParam" + parts;
    }
}
