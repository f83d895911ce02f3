// Stand-in for the host platform (its other module, fi.bd): AccountType, written from its callers.
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Account categories (the accounttype value of an account type): financial 0-7, budget A-C. */
public class AccountType {
    public static final List<String> FINANCIAL_ACCOUNT = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7");
    public static final String[] BUDGET_ACCOUNT = {"A", "B", "C"};

    public static boolean isBudGetType(String accountType) {
        return Arrays.asList(BUDGET_ACCOUNT).contains(accountType);
    }

    /** The category value of an account type (bd_accounttype) by its id. */
    public static String fromAccountTypeId(long accountTypeId) {
        DynamicObject t = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                new QFilter[] { new QFilter("id", "=", accountTypeId) });
        return t == null ? null : t.getString("accounttype");
    }

    public static boolean isBudgetType(long accountTypeId) {
        return isBudGetType(fromAccountTypeId(accountTypeId));
    }
}
