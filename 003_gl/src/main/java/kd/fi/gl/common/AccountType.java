/*
 * Account-category codes stored as one-character strings, digits 0 to 7 for the general categories
 * and letters A to C for budget categories. The three budget codes are gathered in one immutable
 * set. That set drives both the membership check and a query filter that excludes budget
 * categories. Checks based on an id delegate to the AccountType class in kd.fi.bd.consts.
 */
package kd.fi.gl.common;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 科目类别
 *
 */
public class AccountType {
    /**
     * 0-资产（资产类别）
     */
    public static final String ASSETS = "0";
    /**
     * 1-负债（资产类别）
     */
    public static final String LIABILITIES = "1";
    /**
     * 2-所有者权益（资产类别）
     */
    public static final String RIGHTSINTERESTS = "2";
    /**
     * 3-成本（成本类别）
     */
    public static final String COST = "3";
    /**
     * 4-损益（损益类别）
     */
    public static final String PROFITLOSS = "4";
    /**
     * 5-表外（表外类别）
     */
    public static final String BW = "5";
    /**
     * 6-共同（共同类别）
     */
    public static final String COMMON = "6";
    /**
     * 7-其他（其他类别）
     */
    public static final String OTHER = "7";

    /**
     * A-预算收入
     */
    public static final String BUDGET_INCOME = "A";

    /**
     * B-预算支出
     */
    public static final String BUDGET_EXPENSE = "B";

    /**
     * C-预算结余
     */
    public static final String BUDGET_SURPLUS = "C";

    /**
     * Being immutable, this shared static set cannot be altered by the QFilter that receives it or
     * by any caller.
     */
    private static final Set<String> BUDGET_PROPS = ImmutableSet.of(BUDGET_INCOME, BUDGET_EXPENSE, BUDGET_SURPLUS);
    private static final String ACCOUNT_PROP = "accounttype";


    /**
     * 判断是否是预算账户类别
     * @param propVal 字段值
     * @return 是否预算账户类别
     */
    public static boolean isBudgetProp(final String propVal) {
        // Only "A", "B" and "C" return true; every other code, including the digit categories,
        // returns false.
        return BUDGET_PROPS.contains(propVal);
    }

    /**
     * 判断科目基础资料账户类别ID是否预算类别
     * @param accountTypeId 科目基础资料账户类别ID
     * @return 是否预算类别
     */
    public static boolean isBudgetType(long accountTypeId) {
        // The fully qualified name is needed because the other class has the same simple name as
        // this one.
        return kd.fi.bd.consts.AccountType.isBudgetType(accountTypeId);
    }

    /**
     * 由ID转换字段值
     * @param accountTypeId 科目基础资料账户类别ID
     * @return 字段值
     */
    public static String fromAccountTypeId(long accountTypeId) {
        return kd.fi.bd.consts.AccountType.fromAccountTypeId(accountTypeId);
    }

    public static QFilter buildNonBudgetFilter() {
        // Joins the key with itself, giving "accounttype.accounttype", which is the accounttype
        // property reached through the accounttype reference.
        String accountPropKey = String.join(".", ACCOUNT_PROP, ACCOUNT_PROP);
        return new QFilter(accountPropKey, "not in", BUDGET_PROPS);
    }
}
