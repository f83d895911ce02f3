/*
 * Serializable bean for one balance group. SubsidiaryReportDatasetBuilder reads its org id to pick
 * a batch's org, and for GROUP batches also its account master id and currency id, so those fields
 * must be set before a group row is used for batch queries.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

import kd.fi.gl.common.Tuple;

/**
 * One balance group of the assist subledger (org, assist values, account, currency) at a period,
 * with its entry count; groupKey joins the group's parts.
 */
public class BalanceGroupRow implements Serializable {
    /**
     * Fixed serialization version for the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private String groupKey;
    private Long orgId;
    /**
     * One Tuple per assist dimension, with a String item1 and its value as item2.
     */
    private Tuple<String, Object>[] flexTuple;
    private Long accountId;
    /**
     * Batch queries filter by this master id, not by accountId, so every account version of the
     * master is included.
     */
    private Long accountMasterId;
    private String accountNumber;
    private Long currencyId;
    private Long periodId;
    /**
     * Boxed, so it stays null when the setter is never called.
     */
    private Integer count;

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Tuple<String, Object>[] getFlexTuple() {
        return flexTuple;
    }

    public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
        this.flexTuple = flexTuple;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
