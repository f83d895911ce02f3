// Stand-in for the host platform (its other module, fi.bd): CashflowLocalSetUtil, written from its callers.
package kd.fi.bd.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether an org keeps cash flow in local currency ("local set") and from which date: read from the org's
 * books (gl_accountbook localset, localsetdate). The *Thread variants read what cacheLocalSet loaded for
 * the thread, loading on a miss.
 */
public class CashflowLocalSetUtil {
    private static final ThreadLocal<Map<Long, Tuple<Boolean, Date>>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Set<Long> longToSet(long orgId) {
        return Collections.singleton(orgId);
    }

    public static Map<Long, Tuple<Boolean, Date>> getLocalSetInfo(Set<Long> orgIds) {
        Map<Long, Tuple<Boolean, Date>> map = new HashMap<>();
        for (DynamicObject b : QueryServiceHelper.query("gl_accountbook", "org,localset,localsetdate",
                new QFilter[] { new QFilter("org", "in", orgIds) }, null)) {
            if (b.getBoolean("localset") || !map.containsKey(b.getLong("org"))) {
                map.put(b.getLong("org"), new Tuple<>(b.getBoolean("localset"), b.getDate("localsetdate")));
            }
        }
        return map;
    }

    public static void cacheLocalSet(Set<Long> orgIds) {
        CACHE.get().putAll(getLocalSetInfo(orgIds));
    }

    private static boolean isLocalSet(Tuple<Boolean, Date> info, Date date) {
        return info != null && Boolean.TRUE.equals(info.item1)
                && (info.item2 == null || date == null || !date.before(info.item2));
    }

    public static boolean isLocalSet(Long orgId, Date date) {
        return orgId != null && isLocalSet(getLocalSetInfo(longToSet(orgId)).get(orgId), date);
    }

    public static boolean isLocalSetThread(long orgId, Date date) {
        if (!CACHE.get().containsKey(orgId)) {
            cacheLocalSet(longToSet(orgId));
        }
        return isLocalSet(CACHE.get().get(orgId), date);
    }
}
