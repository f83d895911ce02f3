/*
 * Plain mutable holder of what a balance transfer reads about a new account: its master id, its
 * assist flex field names and its validity dates. The setters do no checking.
 */
package kd.fi.gl.accountref.constant;

import java.util.Date;
import java.util.Set;

/**
 * 科目明细: what a balance transfer needs of a new account: master id, assist flex fields, validity.
 */
public class AccountDetails {
    private Long masterId;
    /**
     * Null or empty means the new account has no assist dimensions, and BalDataTransHandler then
     * gives every carried balance assist group 0.
     */
    private Set<String> flexFields;
    private Date startDate;
    private Date endDate;

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public void setFlexFields(Set<String> flexFields) {
        this.flexFields = flexFields;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
