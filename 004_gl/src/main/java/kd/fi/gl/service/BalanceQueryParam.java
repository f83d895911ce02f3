/*
 * Mutable parameter bean for balance queries. BalanceServiceImpl builds it from a JSON string and
 * reads it while assembling the query, and it also writes the resolved account table id back into
 * it. Collections start empty, isSubstractPL starts false and isSpecialAccount starts true, so a
 * caller that omits them gets those defaults. toString serializes the whole bean with JSONUtils.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceQueryParam {
    private List<String> selectors = new ArrayList<String>();
    private long orgId;
    /**
     * When this is non-empty and accountAssgrp is empty, the balance service queries all these
     * organizations and does not use orgId.
     */
    private long[] orgIds;
    /**
     * Zero means the balance service looks the table up from the account book of orgId and
     * bookTypeId.
     */
    private long accountTableId;
    private long bookTypeId;
    private long periodId;
    /**
     * Zero means no currency restriction is passed to the query.
     */
    private long currencyId;
    /**
     * Keys are account ids used as an account filter. A non-empty map sends the query through the
     * assist-dimension helper instead of the plain executor.
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<Long, List<Map<String, Long>>>();
    private List<String> groupBys = new ArrayList<String>();
    private boolean isSubstractPL = false;
    private boolean isSpecialAccount = true;
    /**
     * Each entry becomes a field-in-values filter, with the key naming the field.
     */
    private Map<String, List<Long>> comassist = new HashMap<>(1);

    public List<String> getSelector() {
        return selectors;
    }
    public void addSelector(String selector) {
        selectors.add(selector);
    }
    public long getOrgId() {
        return orgId;
    }
    public void setOrgId(long orgId) {
        this.orgId = orgId;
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
    public long getCurrencyId() {
        return currencyId;
    }
    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }
    /**
     * Adds or replaces one account's entry rather than replacing the whole map.
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        accountAssgrp.put(accountId, asstTypeValues);
    }
    public List<String> getGroupBy() {
        return groupBys;
    }
    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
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
    public boolean isSubstractPL() {
        return isSubstractPL;
    }
    public void setSubstractPL(boolean isSubstractPL) {
        this.isSubstractPL = isSubstractPL;
    }
    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean isSpecialAccount) {
        this.isSpecialAccount = isSpecialAccount;
    }
    public Map<String, List<Long>> getComassit() {
        return comassist;
    }
    public void setComassit(Map<String, List<Long>> comassit) {
        this.comassist = comassit;
    }
}
