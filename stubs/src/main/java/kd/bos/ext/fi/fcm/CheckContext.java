// Stand-in for the host platform: CheckContext, written from its callers.
package kd.bos.ext.fi.fcm;

import java.util.Date;

/** What a close-period check runs for: the org, the sub-application id (the book type id) and the period. */
public class CheckContext {
    private final Long orgId;
    private final String subBizAppId;
    private final Long periodId;
    private final Date periodStartDate;
    private final Date periodEndDate;

    public CheckContext(Long orgId, String subBizAppId, Long periodId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
