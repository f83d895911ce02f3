/*
 * Keeps one AssistBalanceContext per thread in ThreadCache under a fixed key, holding the account
 * index, a currency-group flag and a reach-limit flag. get() creates and stores the instance on
 * first use, so later calls on the same thread share its state. getAccountVOById reads that same
 * cached instance without creating it.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.assistbalance.model.AccountVO;

public class AssistBalanceContext {
    private static final String CACHE_KEY = "fi.gl.report.assistbalance.AssistBalanceContext";
    private AccountIndex accountIndex;
    private Boolean isEnableCurrencyGroup;
    private boolean isReachLimit = false;

    public AccountIndex getAccountIndex() {
        return accountIndex;
    }

    public void setAccountIndex(AccountIndex accountIndex) {
        this.accountIndex = accountIndex;
    }

    public Boolean getIsEnableCurrencyGroup() {
        return isEnableCurrencyGroup;
    }

    /**
     * The flag becomes true only for CurType.FOREIGN and false for any other type; it stays null
     * until this is called, and a null argument throws IllegalArgumentException.
     */
    public void setIsEnableCurrencyGroup(CurType currencyType) {
        Preconditions.checkArgument(null != currencyType);
        isEnableCurrencyGroup = CurType.FOREIGN == currencyType;
    }

    public boolean isReachLimit() {
        return isReachLimit;
    }

    public void setIsReachLimit(boolean reachLimit) {
        isReachLimit = reachLimit;
    }

    public static AssistBalanceContext get() {
        Object value = ThreadCache.get(CACHE_KEY);
        if (null == value) {
            AssistBalanceContext result = new AssistBalanceContext();
            ThreadCache.put(CACHE_KEY, result);
            return result;
        } else {
            return (AssistBalanceContext) value;
        }
    }

    /**
     * Needs get() and setAccountIndex to have run earlier on this thread, because a missing cache
     * entry or index makes the chained call throw NullPointerException.
     */
    public static AccountVO getAccountVOById(long accId) {
        Object value = ThreadCache.get(CACHE_KEY);
        return ((AssistBalanceContext) value).getAccountIndex().getAccountVO(accId);
    }
}
