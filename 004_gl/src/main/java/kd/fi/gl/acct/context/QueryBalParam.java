/*
 * Carries the inputs of one balance query: fetch types, a single period, org ids, a book type, an
 * account table, account ids, currency ids and an assist-group map. The constructor stores every
 * argument as given, so the collections stay shared with the caller. Any field can be replaced
 * afterwards through its setter.
 */
package kd.fi.gl.acct.context;

import java.util.Map;
import java.util.Set;

/**
 * @description 查询余额参数
 */
public class QueryBalParam {

    /**
     * A set, so one query can cover several fetch types at once.
     */
    private Set<String> fetchType;
    /**
     * A single period, unlike the start and end pair held by AcctMapContextKey.
     */
    private long periodId;
    private Set<Long> orgIds;
    private long bookTypeId;
    private long accountTableId;
    /**
     * The org, account and currency ids are sets, so one query can span several of each.
     */
    private Set<Long> accountIds;
    private Set<Long> currencyIds;
    /**
     * Has the same shape AssistCombination.parts expands: each assist key maps to its set of
     * candidate values.
     */
    private Map<String, Set<Object>> assgrp;

    public QueryBalParam(Set<String> fetchType, long periodId, Set<Long> orgIds,
                         long bookTypeId, long accountTableId, Set<Long> accountIds,
                         Set<Long> currencyIds, Map<String, Set<Object>> assgrp) {
        this.fetchType = fetchType;
        this.periodId = periodId;
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.accountTableId = accountTableId;
        this.accountIds = accountIds;
        this.currencyIds = currencyIds;
        this.assgrp = assgrp;
    }

    public Set<String> getFetchType() {
        return fetchType;
    }

    public void setFetchType(Set<String> fetchType) {
        this.fetchType = fetchType;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Map<String, Set<Object>> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, Set<Object>> assgrp) {
        this.assgrp = assgrp;
    }
}
