/*
 * Finds the accounts of an account table that an org may use and that are valid on a period's end
 * date or across a date range. Every query goes through buildFilter, which joins the table,
 * org-usability, date-overlap, leaf and caller filters. getLeafAcctNumByNum walks the
 * parent-number tree in memory to expand account numbers into leaf numbers. getAllLeafAcct then
 * reloads those leaves with fixed columns.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.AccountingType;

/**
 * 科目工具：按组织、科目表、期间（日期）查可用科目
 */
public class AccountUtils {

    private static final String ENTITY = "bd_accountview";

    private static final String LEAF_ACCT_SELECTOR = "id,masterid,parent.id parent,parent.number pnum,number,level,isleaf,dc,isassist,isqty";

    /**
     * The filters for the accounts of a table that the org may use and that are valid on some day
     * of [beginDate, endDate] (leaf accounts only if asked), and-ed with the custom filter.
     */
    private static QFBuilder buildFilter(List<Long> orgIds, long accountTableId, Date beginDate, Date endDate, boolean onlyLeaf, QFilter customFilter) {
        // Example: a range of Jan 1 to Jan 31 keeps an account starting Jan 15 with a later end
        // date, because its validity overlaps the range.
        QFBuilder builder = new QFBuilder("accounttable", "=", accountTableId);
        QFilter orgFilter = null;
        for (Long orgId : orgIds) {
            QFilter f = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
            // Org filters are or-ed, so an account usable by any one of the orgs passes; with no
            // orgs, no org condition is added at all.
            orgFilter = orgFilter == null ? f : orgFilter.or(f);
        }
        if (orgFilter != null) {
            builder.add(orgFilter);
        }
        builder.add("startdate", "<=", endDate).add("enddate", ">=", beginDate);
        if (onlyLeaf) {
            builder.add("isleaf", "=", Boolean.TRUE);
        }
        if (customFilter != null) {
            builder.add(customFilter);
        }
        return builder;
    }

    private static DynamicObject getPeriod(long periodId) {
        return QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
    }

    /**
     * The filter of the accounts valid at the end of the period.
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, boolean onlyLeaf, QFilter customFilter) {
        // Begin and end are both the period end date, so an account must be valid on that exact
        // day.
        Date endDate = getPeriod(periodId).getDate("enddate");
        return buildFilter(Collections.singletonList(orgId), accountTableId, endDate, endDate, onlyLeaf, customFilter);
    }

    public static QFBuilder getAccountFilerOnBookAndPeriod(AccountBookInfo bookInfo, long periodId, QFilter customFilter, boolean onlyLeaf) {
        // The account table id comes from AccSysUtil for the book's org, book type and the period,
        // so the filter can differ from period to period.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), periodId);
        return getAccountFilter(bookInfo.getOrgId(), accountTableId, periodId, onlyLeaf, customFilter);
    }

    /**
     * The id of the account of that number in the book's account table of the period; 0 if none.
     */
    public static long getAccountOnBookAndPeriod(AccountBookInfo bookInfo, long periodId, String number, boolean onlyLeaf) {
        QFBuilder filter = getAccountFilerOnBookAndPeriod(bookInfo, periodId, new QFilter("number", "=", number), onlyLeaf);
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "id", filter.toArray());
        // 0 stands for no match; when several accounts match, only the one returned by queryOne is
        // used.
        return account == null ? 0L : account.getLong("id");
    }

    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, long periodId, Boolean onlyLeaf, QFilter customFilter) {
        Set<Long> ids = new HashSet<>();
        // A null onlyLeaf is read as false.
        QFBuilder filter = getAccountFilter(orgId, accountTableId, periodId, Boolean.TRUE.equals(onlyLeaf), customFilter);
        for (DynamicObject account : QueryServiceHelper.query(ENTITY, "id", filter.toArray())) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }

    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date endDate, boolean onlyLeaf, QFilter customFilter, String[] fields) {
        return getAccountDataSet(Collections.singletonList(orgId), accountTableId, endDate, onlyLeaf, customFilter, fields);
    }

    public static DataSet getAccountDataSet(List<Long> orgIds, long accountTableId, Date endDate, boolean onlyLeaf, QFilter customFilter, String[] fields) {
        QFBuilder filter = buildFilter(orgIds, accountTableId, endDate, endDate, onlyLeaf, customFilter);
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + ".getAccountDataSet", ENTITY, String.join(",", fields), filter.toArray(), null);
    }

    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date beginDate, Date endDate, boolean onlyLeaf, QFilter customFilter, String selectFields) {
        QFBuilder filter = buildFilter(Collections.singletonList(orgId), accountTableId, beginDate, endDate, onlyLeaf, customFilter);
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + ".getAccountDataSet", ENTITY, selectFields, filter.toArray(), null);
    }

    /**
     * Financial (non-budget) accounts of the table, or budget accounts when isFinancial is false.
     */
    public static QFilter getAccTypeFilter(long accountTableId, boolean isFinancial) {
        // Only the table and account type are filtered here; org and dates are not.
        QFilter typeFilter = isFinancial ? AccountType.buildNonBudgetFilter()
                : new QFilter("accounttype.accounttype", "in", Arrays.asList(AccountType.BUDGET_INCOME, AccountType.BUDGET_EXPENSE, AccountType.BUDGET_SURPLUS));
        return new QFilter("accounttable", "=", accountTableId).and(typeFilter);
    }

    /**
     * 核算类型：预算科目为预算会计，其余为财务会计；无科目为空
     */
    public static String parseAccountingType(DynamicObject account) {
        // A missing account gives an empty string rather than either type.
        if (account == null) {
            return "";
        }
        return AccountType.isBudgetType(account.getLong("accounttype_id")) ? AccountingType.BUDGET.getValue() : AccountingType.FINANCIAL.getValue();
    }

    /**
     * For each given number, the numbers of the leaf accounts below it (itself when it is a leaf)
     * that pass the custom filters; a number with none is left out.
     */
    public static Map<String, Set<String>> getLeafAcctNumByNum(long orgId, long accountTableId, Set<String> numbers, List<QFilter> customFilters) {
        // The tree is built only from accounts that pass the custom filters. An account filtered
        // out therefore cuts off the leaves below it, even when those leaves pass.
        QFBuilder filter = new QFBuilder("accounttable", "=", accountTableId).add(BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId));
        Map<String, List<String>> children = new HashMap<>();
        Set<String> leafs = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + ".getLeafAcctNumByNum", ENTITY,
                "number,parent.number pnum,isleaf", filter.add(customFilters).toArray(), null)) {
            for (Row row : ds) {
                // Top accounts are grouped under a null parent number, which HashMap accepts as a
                // key.
                children.computeIfAbsent(row.getString("pnum"), k -> new ArrayList<>()).add(row.getString("number"));
                if (Boolean.TRUE.equals(row.getBoolean("isleaf"))) {
                    leafs.add(row.getString("number"));
                }
            }
        }
        Map<String, Set<String>> result = new HashMap<>(numbers.size());
        // Example: for number 1001, non-leaf 1001 has leaf children 100101 and 100102, so the
        // result is 1001 mapped to {100101, 100102}. A number not in the table yields an empty set
        // and is skipped.
        for (String number : numbers) {
            Set<String> leafNums = new HashSet<>();
            // Each number gets a fresh visited set, so numbers sharing a subtree are each expanded
            // in full.
            collectLeafs(number, children, leafs, leafNums, new HashSet<>());
            if (!leafNums.isEmpty()) {
                result.put(number, leafNums);
            }
        }
        return result;
    }

    private static void collectLeafs(String number, Map<String, List<String>> children, Set<String> leafs, Set<String> result, Set<String> visited) {
        // Visiting a number twice is skipped, which ends the recursion if the parent data loops.
        if (!visited.add(number)) {
            return;
        }
        // A given number that is itself a leaf is returned as its own leaf.
        if (leafs.contains(number)) {
            result.add(number);
        }
        for (String child : children.getOrDefault(number, Collections.emptyList())) {
            collectLeafs(child, children, leafs, result, visited);
        }
    }

    /**
     * The leaf accounts below the given numbers valid at the end of the period, with the columns
     * id, masterid, parent, pnum, number, level, isleaf, dc, isassist, isqty.
     */
    public static DataSet getAllLeafAcct(Set<String> numbers, long periodId, long orgId, long accountTableId) {
        Date endDate = getPeriod(periodId).getDate("enddate");
        // The leaf search is limited to accounts valid at period end, so leaves under an account
        // expired by then are not reached.
        List<QFilter> dateFilters = Arrays.asList(new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">=", endDate));
        Set<String> leafNums = new HashSet<>();
        // The leaf sets of all given numbers are merged, so the data set does not tell which
        // number each leaf came from.
        getLeafAcctNumByNum(orgId, accountTableId, numbers, dateFilters).values().forEach(leafNums::addAll);
        // The final query applies the org, leaf and period-end conditions again, limited to the
        // collected numbers.
        QFBuilder filter = buildFilter(Collections.singletonList(orgId), accountTableId, endDate, endDate, true, new QFilter("number", "in", leafNums));
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + ".getAllLeafAcct", ENTITY, LEAF_ACCT_SELECTOR, filter.toArray(), null);
    }
}
