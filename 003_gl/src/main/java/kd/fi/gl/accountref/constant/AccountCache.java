/*
 * Loads the accounts involved in an account-table switch once, in the constructor, and then
 * answers two lookups from memory. For each new account id it returns an AccountDetails holding
 * the master id, start and end dates, and the set of assist-item flex fields. For each old
 * account's master id it returns the old account id. Both maps are filled from the id sets on the
 * context's AccountTableRef, new accounts first, and nothing here changes them afterwards. When
 * the cache is built for current-account transfers, only assist items flagged enaccheck go into
 * each flex-field set.
 */
package kd.fi.gl.accountref.constant;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.BdBusinessDataServiceHelper;

/**
 * 科目缓存管理
 */
public class AccountCache {

    private static final int INIT_CAPACITY = 1024;

    private static final String ENDDATE = "enddate";
    private static final String STARTDATE = "startdate";
    private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";

    /**
     * 新科目ID与科目明细对象的映射关系
     */
    private Map<Long, AccountDetails> idAndDetailsMap;
    /**
     * 旧科目主数据ID与旧科目ID的映射关系
     */
    private Map<Long, Long> masteridAndIdMap = new HashMap<>(INIT_CAPACITY);

    /**
     * The context must already hold its AccountTableRef, because this runs inside the
     * AccountRefContext constructor before that constructor has finished.
     */
    public AccountCache(AccountRefContext context, boolean isOnlyAcccurrent) {
        AccountTableRef accountTableRef = context.getAcctTblRef();
        buildNewAccountMap(accountTableRef.getNewAccountIdSet(), isOnlyAcccurrent);
        buildOldAccountMap(accountTableRef.getOldAccountIdSet());
    }

    /**
     * 获取新科目明细对象
     *
     * @param accountId 新科目ID
     */
    public AccountDetails getNewAccountDetails(Long accountId) {
        // Returns null for an id that was not in the new account id set or was not found when
        // loading.
        return idAndDetailsMap.get(accountId);
    }

    public Long getOldAccountId(Long masterId) {
        // Returns null when no loaded old account carries this master id.
        return masteridAndIdMap.get(masterId);
    }

    private void buildOldAccountMap(Collection<Long> lstAcctIds) {

        // Only the masterid and id fields are read, because this lookup needs nothing more.
        DynamicObject[] accounts = BdBusinessDataServiceHelper.load(lstAcctIds.toArray(new Long[0]), String.join(",", "masterid", "id"), "bd_accountview");

        masteridAndIdMap = new HashMap<>(INIT_CAPACITY);
        for (DynamicObject account : accounts) {
            // If two old accounts share a master id, the one loaded later overwrites the earlier
            // entry.
            masteridAndIdMap.put(account.getLong("masterid"), account.getLong("id"));
        }

    }

    private void buildNewAccountMap(Collection<Long> lstAcctIds, boolean isOnlyAccurrent) {
        // Full account objects are loaded because the checkitementry rows, start date and end date
        // are all needed below.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(lstAcctIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));

        idAndDetailsMap = new HashMap<>(INIT_CAPACITY);

        for (DynamicObject account : accounts) {
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            // A set, so an assist field that appears twice on one account is kept only once.
            Set<String> lstFields = new HashSet<>(16);

            for (DynamicObject assistRow : assistEntry) {
                String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);

                // For example, an account with three assist items where only one has enaccheck set
                // gets a one-field set for a current-account transfer, and all three fields
                // otherwise.
                if (isOnlyAccurrent) {
                    Boolean enaccheck = assistRow.getBoolean("enaccheck");

                    if (enaccheck) {
                        lstFields.add(fieldName);
                    }

                } else {
                    lstFields.add(fieldName);
                }
            }
            AccountDetails accountDetails = new AccountDetails();
            Long masterId = account.getLong("masterid");
            accountDetails.setMasterId(masterId);
            accountDetails.setFlexFields(lstFields);
            accountDetails.setStartDate(account.getDate(STARTDATE));
            accountDetails.setEndDate(account.getDate(ENDDATE));
            Long id = account.getLong("id");
            idAndDetailsMap.put(id, accountDetails);
        }
    }

}
