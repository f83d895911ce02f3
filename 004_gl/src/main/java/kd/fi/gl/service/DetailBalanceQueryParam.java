/*
 * Holds the inputs of a detail balance query as mutable state: selectors, organizations, book
 * type, account table, period, accounts, assist-group filters, currency, measure units, paging and
 * a request id. Callers fill it through setters and add methods, and toString renders the whole
 * object as JSON.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class DetailBalanceQueryParam {
    /**
     * Starts empty and only grows through addSelector; getSelector returns this same list, so
     * changes to the returned list show up here.
     */
    private List<String> selectors = new ArrayList<>(10);
    private long[] orgIds;
    private long bookTypeId;
    /**
     * Boxed and null until set, while its getter returns a primitive long, so reading it before
     * setAccountTableId throws NullPointerException on unboxing.
     */
    private Long accountTableId;
    private long periodId;
    private List<Long> accountIds = new ArrayList<>(10);
    /**
     * Keyed by string, each entry holding a set of values; setAssgrps replaces this map with the
     * caller's own, without copying it.
     */
    private Map<String, Set<Object>> assgrps = new HashMap<>(10);
    private Map<String, List<Long>> comassist = new HashMap<>(1);
    private Long currencyId;
    private Long[] measureUnitIds;
    private Integer pageNo;
    private Integer pageSize;
    private String requestId;

    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        this.selectors.add(selector);
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * Unboxes currencyId, so setCurrencyId must be called first or a NullPointerException is
     * thrown.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Long[] getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Map<String, Set<Object>> getAssgrps() {
        return assgrps;
    }

    public void setAssgrps(Map<String, Set<Object>> assgrps) {
        this.assgrps = assgrps;
    }

    /**
     * Same precondition as the currency getter: pageNo is null until setPageNo runs.
     */
    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        // Any exception from JSON serialization is rethrown as a KDException with the system error
        // code, carrying the cause as its argument.
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public Map<String, List<Long>> getComassit() {
        return comassist;
    }

    public void setComassit(Map<String, List<Long>> comassist) {
        this.comassist = comassist;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
