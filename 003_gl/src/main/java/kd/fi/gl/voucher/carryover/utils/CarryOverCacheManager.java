/*
 * Holds per-thread lookup data for balance carry-over: assist values per assist group, an account
 * version match collection, default flex-field values and balance amounts. Each init method loads
 * or receives its data once and stores it in a ThreadLocal; the matching getters only read it. A
 * getter therefore gives results only after its init has run on the same thread, and a later init
 * replaces the earlier data.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.service.account.AccountVersionMatchHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;

/**
 * Thread-local caches used during balance carry-over.
 */
public class CarryOverCacheManager {
    /**
     * Builds a map from assist group id to its assvals string through the cached gl_assist load;
     * ids with no row get no entry.
     */
    public static void initHgId2Assvals(Collection<Long> assgrpids) {
        Map<Long, String> cacheMap = new HashMap<>(assgrpids.size());
        BusinessDataServiceHelper.loadFromCache("gl_assist", String.join(",", "id", "assvals"),new QFBuilder("id", "in", assgrpids).toArray())
                .values().forEach(dyn -> {
                    String s = cacheMap.put(dyn.getLong("id"), dyn.getString("assvals"));
                });
        ThreadLocalManager.setHgId2Assvals(cacheMap);
    }

    /**
     * The collection is built for this one org only, so getAccount serves only masters of that org
     * and of masterIds.
     */
    public static void initAccountMatchCollection(Long orgId, Collection<Long> masterIds) {
        ThreadLocalManager.setAccountMatchCollection(AccountVersionMatchHelper.init(Collections.singletonList(orgId), masterIds, String.join(",", "accheck", "id")));
    }

    public static void initDefaultVal(Map<String, Object> defaultVal) {
        ThreadLocalManager.setDefaultValue(defaultVal);
    }

    /**
     * Looks up the default for one flex field in the map given to initDefaultVal; a field not in
     * the map gives null.
     */
    public static Object getDefaultVal(String flexfield) {
        return ThreadLocalManager.getDefaultValue().get(flexfield);
    }

    /**
     * Delegates to batchParseBalance2AmountInfo, so every AmountInfo carries dc "1".
     */
    public static void initBalanceId2AmountInfo(Collection<Long> balances) {
        ThreadLocalManager.setBalanceId2AmountInfo(BalanceCarryOverUtils.batchParseBalance2AmountInfo(balances));
    }

    /**
     * Loads the period's end date through the cache on each call and picks the account version in
     * force on that date from the thread's match collection.
     */
    public static DynamicObject getAccount(Long orgId, Long masterId, Long periodId) {
        return ThreadLocalManager.getAccountMatchCollection().get(orgId, masterId,
                BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter[]{new QFilter("id", "=", periodId)}).getDate("enddate")
        );
    }

    public static String getAssvals(Long assgrpId) {
        return ThreadLocalManager.getHgId2Value().get(assgrpId);
    }

    /**
     * Balance ids that were not passed to initBalanceId2AmountInfo give null.
     */
    public static AmountInfo getAmountInfo(Long balanceId) {
        return ThreadLocalManager.getBalanceId2AmountInfo().get(balanceId);
    }

    /**
     * One ThreadLocal per cache; the outer class's init methods set them and its getters read
     * them.
     */
    private static class ThreadLocalManager {
        static ThreadLocal<Map<Long, String>> hgId2AssvalsThreadLocal = ThreadLocals.create();
        static ThreadLocal<AccountVersionMatchHelper.AccountMatchCollection> accountMatchCollectionThreadLocal = ThreadLocals.create();
        static ThreadLocal<Map<String, Object>> defaultValueThreadLocal = ThreadLocals.create();

        static ThreadLocal<Map<Long, AmountInfo>> balanceId2AmountInfoThreadLocal = ThreadLocals.create();

        static void setHgId2Assvals(Map<Long, String> hgId2Value) {
            hgId2AssvalsThreadLocal.set(hgId2Value);
        }

        static Map<Long, String> getHgId2Value() {
            return hgId2AssvalsThreadLocal.get();
        }

        static void setAccountMatchCollection(AccountVersionMatchHelper.AccountMatchCollection accountMatchCollection) {
            accountMatchCollectionThreadLocal.set(accountMatchCollection);
        }

        static AccountVersionMatchHelper.AccountMatchCollection getAccountMatchCollection() {
            return accountMatchCollectionThreadLocal.get();
        }

        static void setDefaultValue(Map<String,Object> defaultValue) {
            defaultValueThreadLocal.set(defaultValue);
        }

        static Map<String,Object> getDefaultValue() {
            return defaultValueThreadLocal.get();
        }

        public static void setBalanceId2AmountInfo(Map<Long, AmountInfo> balanceId2AmountInfo) {
            balanceId2AmountInfoThreadLocal.set(balanceId2AmountInfo);
        }

        public static Map<Long, AmountInfo> getBalanceId2AmountInfo() {
            return balanceId2AmountInfoThreadLocal.get();
        }
    }
}
