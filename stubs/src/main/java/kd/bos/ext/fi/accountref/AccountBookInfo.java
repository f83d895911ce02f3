// Stand-in for the host platform: AccountBookInfo, written from its callers.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

/** A book of an org (a gl_accountbook row): org, start period and whether initialization has ended. */
public class AccountBookInfo {
    private final long orgId;
    private final long startPeriodId;
    private final boolean isendinit;

    public AccountBookInfo(DynamicObject book) {
        this.orgId = book.getLong("org");
        this.startPeriodId = book.getLong("startperiod");
        this.isendinit = book.getBoolean("isendinit");
    }

    public long getOrgId() {
        return orgId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public boolean isIsendinit() {
        return isendinit;
    }
}
