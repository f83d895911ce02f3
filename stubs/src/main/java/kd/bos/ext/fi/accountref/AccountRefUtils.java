// Stand-in for the host platform: AccountRefUtils, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account versions across periods and account tables. An account of a new table stands for the account of
 * the old table with the same number; a version of an account is valid in a period when it starts on or
 * before the period's end date and ends after it.
 */
public class AccountRefUtils {
    private static final String ACCOUNT = "bd_accountview";

    public static String getVersonKey(Object... keys) {
        return Arrays.stream(keys).map(String::valueOf).collect(Collectors.joining("_"));
    }

    /** The version of the account (by master id) valid in the param's period, in the table in use if given. */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam param) {
        List<QFilter> filters = new ArrayList<>(param.getCustomAccountFilterList());
        filters.add(new QFilter("masterid", "=", param.getMasterId()));
        long table = param.getCurAccountTableId() != 0 ? param.getCurAccountTableId() : param.getAccountTableId();
        return findValid(filters, table, param.getPeriod());
    }

    /** The account of the table in use with the old account's number, valid in the period; defaults come along. */
    public static DynamicObject getCurAccountContainTable(AccountVersionReplaceParam param) {
        DynamicObject old = param.getAccountOld();
        String number = old != null ? old.getString("number") : numberOf("masterid", param.getMasterId());
        param.setAssgrpDefVal(new AssGrpDefaultVal());
        if (number == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(param.getCustomAccountFilterList());
        filters.add(new QFilter("number", "=", number));
        return findValid(filters, param.getCurAccountTableId(), param.getPeriod());
    }

    private static DynamicObject findValid(List<QFilter> filters, long table, DynamicObject period) {
        if (table != 0) {
            filters.add(new QFilter("accounttable", "=", table));
        }
        if (period != null && period.getDate("enddate") != null) {
            filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            filters.add(new QFilter("enddate", ">", period.getDate("enddate")));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT, "id", filters.toArray(new QFilter[0]), "id desc");
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), ACCOUNT);
    }

    private static String numberOf(String field, Object value) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT, "number",
                new QFilter[] { new QFilter(field, "=", value) }, null);
        return rows.isEmpty() ? null : rows.get(0).getString("number");
    }

    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        return book == null ? 0L : book.getLong("accounttable");
    }

    /** The master id, in the new table, of the account with the same number as the old account (by id or master id). */
    public static long getNewAccountMasterId(Long orgId, Long oldAccountTableId, Long newAccountTableId,
            Long accountId) {
        String number = numberOf("id", accountId);
        if (number == null) {
            number = numberOf("masterid", accountId);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT, "masterid",
                new QFilter[] { new QFilter("accounttable", "=", newAccountTableId), new QFilter("number", "=", number) },
                null);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("masterid");
    }

    public static AccountTableRef getAccountTableRef(long orgId, long oldAccountTableId, long newAccountTableId) {
        return tableRef(oldAccountTableId, newAccountTableId, "id");
    }

    public static AccountTableRef getMasterAccountTableRef(long orgId, long oldAccountTableId,
            long newAccountTableId) {
        return tableRef(oldAccountTableId, newAccountTableId, "masterid");
    }

    private static AccountTableRef tableRef(long oldTable, long newTable, String idField) {
        Map<String, Long> newByNumber = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query(ACCOUNT, idField + ",number",
                new QFilter[] { new QFilter("accounttable", "=", newTable) }, null)) {
            newByNumber.put(r.getString("number"), r.getLong(idField));
        }
        AccountRef ref = new AccountRef();
        for (DynamicObject r : QueryServiceHelper.query(ACCOUNT, idField + ",number",
                new QFilter[] { new QFilter("accounttable", "=", oldTable) }, null)) {
            Long newId = newByNumber.get(r.getString("number"));
            if (newId != null) {
                ref.addAccountRef(newId, r.getLong(idField), null);
            }
        }
        return new AccountTableRef(oldTable, newTable, ref);
    }

    public static DynamicObject createNewFlex() {
        return BusinessDataServiceHelper.newDynamicObject("gl_assist_bd");
    }

    /** Keeps the assist values and fills the new account's defaults where a value is missing. */
    public static void getAssgrpReplace(DynamicObject assgrp, DynamicObject account, long orgId, long masterId,
            Map<String, DynamicObject> assgrpReplaceMap, AssGrpDefaultVal defaultVal, long periodId) {
        if (defaultVal != null) {
            defaultVal.getAssgrpRef().forEach((field, value) -> {
                if (assgrp.get(field) == null) {
                    assgrp.set(field, value);
                }
            });
        }
    }

    /** The assist group id the new account uses: the same group (its values carry over). */
    public static long getAssgrpReplaceId(long assgrpId, String assgrpValue, DynamicObject account, long orgId,
            long masterId, Map<String, Long> assgrpReplaceMap, AssGrpDefaultVal defaultVal, long periodId) {
        return assgrpId;
    }
}
