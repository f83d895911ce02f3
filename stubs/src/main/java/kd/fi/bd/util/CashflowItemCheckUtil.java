// Stand-in for the host platform (its other module, fi.bd): CashflowItemCheckUtil, written from its callers.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Where cash flow items are already used: initial cash flows, saved vouchers, cash flow balances and their logs. */
public class CashflowItemCheckUtil {
    public static List<Long> getBookTypes() {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_accountbookstype", "id", new QFilter[0], null).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    private static List<Long> used(String entity, String[] fields, List<Long> itemIds, QFilter... more) {
        Set<Long> used = new LinkedHashSet<>();
        for (String field : fields) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(field, "in", itemIds));
            for (QFilter f : more) {
                filters.add(f);
            }
            for (DynamicObject r : QueryServiceHelper.query(entity, field + " item", filters.toArray(new QFilter[0]), null)) {
                used.add(r.getLong("item"));
            }
        }
        return new ArrayList<>(used);
    }

    public static List<Long> getExistInitCashflowByOrg(List<Long> itemIds, List<Long> bookTypeIds, List<Long> orgIds) {
        return used("gl_initcashflow", new String[] { "cfitem" }, itemIds, new QFilter("org", "in", orgIds),
                new QFilter("booktype", "in", bookTypeIds));
    }

    public static List<Long> getExistSaveVoucherByOrg(List<Long> itemIds, List<Long> orgIds) {
        return used("gl_voucher", new String[] { "entries.maincfitem", "entries.suppcfitem" }, itemIds,
                new QFilter("org", "in", orgIds));
    }

    public static List<Long> getExistCashflowByOrg(List<Long> itemMasterIds, List<Long> orgIds) {
        return used("gl_cashflow", new String[] { "cfitem" }, itemMasterIds, new QFilter("org", "in", orgIds));
    }

    public static List<Long> getExistCashflowLogByOrg(List<Long> itemMasterIds, List<Long> orgIds) {
        return used("gl_cashflow_log", new String[] { "cfitem" }, itemMasterIds, new QFilter("org", "in", orgIds));
    }
}
