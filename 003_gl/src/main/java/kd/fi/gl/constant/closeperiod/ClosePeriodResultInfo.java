/*
 * Serializable result for one org and book type at one period, carrying the request id and the
 * ClosePeriodInfo it belongs to. The constructor fixes these identifying values; success and the
 * reach period id are filled in afterwards through setters.
 */
package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;

public class ClosePeriodResultInfo  implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long org;
    private Long booksType;
    private Long period;
    /**
     * Stays null unless setReachPeriodId is called, since the constructor does not set it.
     */
    private Long reachPeriodId;
    /**
     * Defaults to false, so a result counts as failed until setSuccess(true) is called.
     */
    private boolean isSuccess;
    private String requestId;
    /**
     * Held by reference, so the request bean is serialized together with the result.
     */
    private ClosePeriodInfo closePeriodInfo;

    public ClosePeriodResultInfo(Long org, Long booksType, Long period, String requestId, ClosePeriodInfo closePeriodInfo) {
        this.org = org;
        this.booksType = booksType;
        this.period = period;
        this.requestId = requestId;
        this.closePeriodInfo = closePeriodInfo;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBooksType() {
        return booksType;
    }

    public void setBooksType(Long booksType) {
        this.booksType = booksType;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Long getReachPeriodId() {
        return reachPeriodId;
    }

    public void setReachPeriodId(Long reachPeriodId) {
        this.reachPeriodId = reachPeriodId;
    }

    public ClosePeriodInfo getClosePeriodInfo() {
        return closePeriodInfo;
    }

    public void setClosePeriodInfo(ClosePeriodInfo closePeriodInfo) {
        this.closePeriodInfo = closePeriodInfo;
    }
}
