/*
 * Serializable holder for one account book's key ids: the org, the book type, the period type, and
 * the start and current periods, plus an end-of-initialisation flag kept as a String. There are no
 * checks or defaults, so every field stays null until its setter is called, and callers must
 * handle unset values.
 */
package kd.fi.gl.vo;

import java.io.Serializable;

public class AccountBookRes implements Serializable {
    private static final long serialVersionUID = -4251294549556008391L;
    private Long orgId;
    private Long bookTypeId;
    private Long currentPeriodId;
    private Long startPeriodId;
    private Long periodTypeId;
    /**
     * Kept as a String, not a boolean, so the values it may hold are whatever callers store; it is
     * null until set.
     */
    private String isEndInit;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getIsEndInit() {
        return isEndInit;
    }

    public void setIsEndInit(String isEndInit) {
        this.isEndInit = isEndInit;
    }

}
