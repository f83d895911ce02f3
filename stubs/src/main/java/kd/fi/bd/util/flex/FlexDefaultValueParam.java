// Stand-in for the host platform (its other module, fi.bd): FlexDefaultValueParam, written from its callers.
package kd.fi.bd.util.flex;

import java.util.List;

/** For whom default assist values are asked: org, account table, user, account (master id), currency, flex fields. */
public class FlexDefaultValueParam {
    private final long orgId;
    private final long accountTableId;
    private final long userId;
    private final long accountMasterId;
    private final long currencyId;
    private final List<String> flexFields;

    public FlexDefaultValueParam(long orgId, long accountTableId, long userId, long accountMasterId, long currencyId,
            List<String> flexFields) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
        this.userId = userId;
        this.accountMasterId = accountMasterId;
        this.currencyId = currencyId;
        this.flexFields = flexFields;
    }

    public long getOrgId() { return orgId; }
    public long getAccountTableId() { return accountTableId; }
    public long getUserId() { return userId; }
    public long getAccountMasterId() { return accountMasterId; }
    public long getCurrencyId() { return currencyId; }
    public List<String> getFlexFields() { return flexFields; }
}
