// Stand-in for the host platform (its other module, fi.bd): AccountVersionMatchHelper, written from its callers.
package kd.fi.bd.service.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Loads all versions of accounts (by master id) once, then finds the version valid on a date. */
public class AccountVersionMatchHelper {
    public static AccountMatchCollection init(List<Long> orgIds, Collection<Long> masterIds, String selectFields) {
        List<DynamicObject> versions = new ArrayList<>(QueryServiceHelper.query("bd_accountview",
                selectFields + ",masterid,startdate,enddate", new QFilter[] { new QFilter("masterid", "in", masterIds) },
                "startdate"));
        return new AccountMatchCollection(versions);
    }

    public static class AccountMatchCollection {
        private final List<DynamicObject> versions;

        AccountMatchCollection(List<DynamicObject> versions) {
            this.versions = versions;
        }

        /** The version of the account valid on the date (start on or before it, end after it), or null. */
        public DynamicObject get(Long orgId, Long masterId, Date date) {
            for (DynamicObject v : versions) {
                if (v.getLong("masterid") == masterId && (v.getDate("startdate") == null || !v.getDate("startdate").after(date))
                        && (v.getDate("enddate") == null || v.getDate("enddate").after(date))) {
                    return v;
                }
            }
            return null;
        }
    }
}
