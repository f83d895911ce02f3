// Stand-in for the host platform (its other module, fi.bd): AccountVersionUtil, written from its callers.
package kd.fi.bd.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Versions of accounts (bd_accountview rows sharing a master id, each valid from startdate to enddate). */
public class AccountVersionUtil {
    /** All versions of the account (by master id). */
    public static DynamicObjectCollection listAccountFullVersion(long accountId, long masterId, String number,
            Long orgId, String selectFields) {
        return QueryServiceHelper.query("bd_accountview", selectFields,
                new QFilter[] { new QFilter("masterid", "=", masterId) }, "startdate");
    }

    /** The ids of the versions of the accounts (by master id) valid at some time within the periods. */
    public static Set<Long> batchGetAvailableAccIds(Set<Long> masterIds, Set<Long> orgIds, long beginPeriodId,
            long endPeriodId, boolean byMasterId) {
        Set<Long> ids = new HashSet<>();
        DynamicObject begin = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter[] { new QFilter("id", "=", beginPeriodId) });
        DynamicObject end = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] { new QFilter("id", "=", endPeriodId) });
        Date from = begin == null ? null : begin.getDate("begindate");
        Date to = end == null ? null : end.getDate("enddate");
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "id,startdate,enddate",
                new QFilter[] { new QFilter(byMasterId ? "masterid" : "id", "in", masterIds) }, null)) {
            if ((to == null || a.getDate("startdate") == null || !a.getDate("startdate").after(to))
                    && (from == null || a.getDate("enddate") == null || a.getDate("enddate").after(from))) {
                ids.add(a.getLong("id"));
            }
        }
        return ids;
    }
}
