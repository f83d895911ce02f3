// Stand-in for the host platform (its other module, fi.bd): AccountTreeModel, written from its callers.
package kd.fi.bd.service.balance.account;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.QueryParam;

/**
 * The accounts of an account table valid at the end period, as a tree per org: the accounts the param's
 * account filter selects and all their descendants (balances of children sum up to the parents).
 */
public class AccountTreeModel {
    private final List<Object[]> accountTreeData = new ArrayList<>();
    private final Set<Long> filterAccountIds = new LinkedHashSet<>();
    private final Map<OrgAccMidKey, AccountParentRelation> map = new LinkedHashMap<>();

    public AccountTreeModel(Long[] orgIds, long accountTableId, long endPeriodId, QueryParam param) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[] { new QFilter("id", "=", endPeriodId) });
        Date end = period == null ? null : period.getDate("enddate");
        List<DynamicObject> accounts = new ArrayList<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "id,masterid,parent,startdate,enddate",
                new QFilter[] { new QFilter("accounttable", "=", accountTableId) }, "id")) {
            if (end == null || ((a.getDate("startdate") == null || !a.getDate("startdate").after(end))
                    && (a.getDate("enddate") == null || a.getDate("enddate").after(end)))) {
                accounts.add(a);
            }
        }
        Set<Long> selected = new LinkedHashSet<>();
        if (param != null && param.getAccountFilter() != null) {
            QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] { param.getAccountFilter() }, null, -1)
                    .forEach(id -> selected.add((Long) id));
        } else {
            accounts.forEach(a -> selected.add(a.getLong("id")));
        }
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        accounts.forEach(a -> children.computeIfAbsent(a.getLong("parent"), k -> new ArrayList<>()).add(a));
        Deque<DynamicObject> todo = new ArrayDeque<>();
        accounts.stream().filter(a -> selected.contains(a.getLong("id"))).forEach(todo::add);
        Map<Long, DynamicObject> inTree = new LinkedHashMap<>();
        while (!todo.isEmpty()) {
            DynamicObject a = todo.poll();
            if (inTree.put(a.getLong("id"), a) == null) {
                todo.addAll(children.getOrDefault(a.getLong("id"), new ArrayList<>()));
            }
        }
        for (Long orgId : orgIds) {
            for (DynamicObject a : inTree.values()) {
                Long parent = inTree.containsKey(a.getLong("parent")) ? a.getLong("parent") : null;
                accountTreeData.add(new Object[] { a.getLong("id"), a.getLong("masterid"), parent, orgId });
                map.put(new OrgAccMidKey(orgId, a.getLong("masterid")), new AccountParentRelation(a.getLong("id"), parent));
                filterAccountIds.add(a.getLong("masterid"));
            }
        }
    }

    /** Rows of [account id, master id, parent account id (null at the top), org id]. */
    public List<Object[]> getAccountTreeData() {
        return accountTreeData;
    }

    /** The master ids of the accounts in the tree. */
    public Set<Long> getFilterAccountIds() {
        return filterAccountIds;
    }

    public Map<OrgAccMidKey, AccountParentRelation> toMap() {
        return map;
    }

    public static class OrgAccMidKey {
        private final long orgId;
        private final long accMasterId;

        public OrgAccMidKey(long orgId, long accMasterId) {
            this.orgId = orgId;
            this.accMasterId = accMasterId;
        }

        public long getOrgId() { return orgId; }
        public long getAccMasterId() { return accMasterId; }

        @Override
        public boolean equals(Object o) {
            return o instanceof OrgAccMidKey && ((OrgAccMidKey) o).orgId == orgId && ((OrgAccMidKey) o).accMasterId == accMasterId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, accMasterId);
        }
    }

    public static class AccountParentRelation {
        private final long accountId;
        private final Long parentAccId;

        public AccountParentRelation(long accountId, Long parentAccId) {
            this.accountId = accountId;
            this.parentAccId = parentAccId;
        }

        public long getAccountId() { return accountId; }
        public Long getParentAccId() { return parentAccId; }
    }
}
