// Stand-in for the host platform: AccountVersionReplaceParam, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * What to look up a replacement account for: the org, the account's master id, the table it is in and the
 * table in use (0: any), the period, the book type and the old account; extra account filters may be added.
 */
public class AccountVersionReplaceParam {
    private final long orgId;
    private final long masterId;
    private final long accountTableId;
    private final long curAccountTableId;
    private final List<Long> accountIds;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject accountOld;
    private final long assgrpId;
    private final List<QFilter> customAccountFilterList = new ArrayList<>();
    private AssGrpDefaultVal assgrpDefVal;

    public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long curAccountTableId,
            List<Long> accountIds, DynamicObject period, long bookTypeId, DynamicObject accountOld, long assgrpId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.curAccountTableId = curAccountTableId;
        this.accountIds = accountIds;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.accountOld = accountOld;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getCurAccountTableId() {
        return curAccountTableId;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getAccountOld() {
        return accountOld;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public List<QFilter> getCustomAccountFilterList() {
        return customAccountFilterList;
    }

    public AssGrpDefaultVal getAssgrpDefVal() {
        return assgrpDefVal;
    }

    public void setAssgrpDefVal(AssGrpDefaultVal assgrpDefVal) {
        this.assgrpDefVal = assgrpDefVal;
    }
}
