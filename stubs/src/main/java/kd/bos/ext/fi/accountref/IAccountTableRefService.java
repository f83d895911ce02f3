// Stand-in for the host platform: IAccountTableRefService, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.Date;

/** What an application does when an org switches (enables) or goes back from (disables) a new account table. */
public interface IAccountTableRefService {
    void enable(long orgId, Date enableDate, AccountTableRef accountIdRef);

    void disable(long orgId, Date disableDate, AccountTableRef accountIdRef);

    default CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    default CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }
}
