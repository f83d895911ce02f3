// Stand-in for the host platform (its other module, fi.bd): BDUtil, written from its callers.
package kd.fi.bd.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Base data helpers: the org tree (bos_org_structure: org and parent), books, and collecting values. */
public class BDUtil {
    public static <T, R> Set<R> extractToSet(Collection<T> items, Function<T, R> f) {
        return items.stream().map(f).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static <T, R> List<R> extractToList(Collection<T> items, Function<T, R> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    private static List<DynamicObject> structure() {
        return QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[0], null);
    }

    /** The org's descendants in the org tree (and itself when includeSelf). */
    public static Set<Long> getAllChildrenOrgIds(Long orgId, boolean includeSelf) {
        List<DynamicObject> rows = structure();
        Set<Long> result = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(orgId);
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            for (DynamicObject r : rows) {
                long child = r.getLong("org");
                if (r.getLong("parent") == parent && child != orgId && result.add(child)) {
                    todo.add(child);
                }
            }
        }
        if (includeSelf) {
            Set<Long> withSelf = new LinkedHashSet<>();
            withSelf.add(orgId);
            withSelf.addAll(result);
            return withSelf;
        }
        return result;
    }

    /** The org's ancestors, nearest first (after the org itself when includeSelf). */
    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        List<DynamicObject> rows = structure();
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.add(orgId);
        }
        long cur = orgId;
        while (true) {
            long c = cur;
            Long parent = rows.stream().filter(r -> r.getLong("org") == c).map(r -> r.getLong("parent"))
                    .filter(p -> p != 0).findFirst().orElse(null);
            if (parent == null || result.contains(parent) || parent == orgId) {
                return result;
            }
            result.add(parent);
            cur = parent;
        }
    }

    /** Whether the org keeps a book as a business unit. */
    public static boolean isBizUnit(long orgId) {
        return QueryServiceHelper.exists("gl_accountbook",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("isbizunit", "=", true) });
    }

    /** The books of the orgs for the book type. */
    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgIds, long bookTypeId) {
        return QueryServiceHelper.query("gl_accountbook", "org,startperiod,isendinit",
                new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("bookstype", "=", bookTypeId) }, null)
                .stream().map(AccountBookInfo::new).collect(Collectors.toList());
    }
}
