/*
 * Works out default accounting-dimension values for an account from gl_assgrpdefval settings,
 * saves them as a flex record and returns what the save yields. The currency-aware path reads the
 * account's dimension fields via getFlexFields and keeps any caller-supplied values for those
 * fields. It queries defaults for the remaining fields with getAssgrpDefMap, picks the
 * best-matching setting per field through a recursive priority search, and hands the combined map
 * to FlexUtils.saveFlexData; the public getAssgrpDefVal first drops bank entries that fail the
 * bank filter. A separate four-argument getAssgrpDefVal keeps a lookup without currency and
 * returns ReciprocalUtils.rebuildAssgrpId's result.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.flex.FlexValueEntry;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * 核算维度缺省值工具类
 *
 */
public class AssgrpDefValUtil {


    /**
     * Same lookup with no caller-supplied values, so every dimension of the account is taken from
     * defaults.
     */
    public static Object getAssgrpDefVal(Long orgid, Long bookTypeId, Long accounttableid, Long userid, Long accountID, Long selectedCurrency) {
        return getAssgrpDefVal(orgid,bookTypeId,accounttableid,userid,accountID,selectedCurrency, Collections.emptyMap());
    }
    /**
     * Returns the saved flex data together with the field-to-value map behind it, or null when the
     * account is missing or no field ends up with a value; unlike getAssgrpDefVal it does not drop
     * bank entries.
     */
    public static Tuple<Object, Map<String,Object>> getAssgrpDefValTuple(Long orgid,Long accounttableid, Long userid, Long accountid, Long selectedCurrency,
                                                                         Map<String,Object> customValues){
        if (accountid == null || accountid <= 0L) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);
        Map<String,Object> oldValues = new HashMap<>();
        // Caller values win: fields they cover are moved to oldValues and removed from flexfields,
        // so defaults are looked up only for the rest. Caller keys that are not dimensions of the
        // account are ignored.
        customValues.entrySet().stream().filter(x-> flexfields.contains(x.getKey())).forEach(entry-> oldValues.put(entry.getKey(), entry.getValue()));
        flexfields.removeAll(oldValues.keySet());

        Map<String, Object> valMap = getAssgrpDefMap(flexfields, orgid,accounttableid, userid, accountid, selectedCurrency);
        return getAssgrpValTuple(valMap, accountid, flexfields, selectedCurrency, oldValues);
    }

    /**
     * Returns the saved flex data for the account's dimensions, or null if accountid is null or
     * not positive, or if no dimension ends up with a value.
     */
    public static Object getAssgrpDefVal(Long orgid, Long bookTypeId, Long accounttableid, Long userid, Long accountid, Long selectedCurrency,
                                         Map<String, Object> customValues) {

        if (accountid == null || accountid <= 0L) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);

        Map<String,Object> oldValues = new HashMap<>();
        customValues.entrySet().stream().filter(x-> flexfields.contains(x.getKey())).forEach(entry-> oldValues.put(entry.getKey(), entry.getValue()));
        flexfields.removeAll(oldValues.keySet());

        Map<String, Object> valMap = getAssgrpDefMap(flexfields, orgid,accounttableid, userid, accountid, selectedCurrency);
        return getAssgrpVal(orgid,bookTypeId,valMap, accountid, flexfields, selectedCurrency, oldValues);
    }

    /**
     * Merges each remaining field's default into oldValues, which already holds the caller values,
     * so the saved map covers both.
     */
    private static Tuple<Object, Map<String,Object>> getAssgrpValTuple(Map<String, Object> valMap, Long accountid, Set<String> flexfields, Long currency, Map<String,Object> oldValues){
        Tuple<Object, Map<String,Object>> result = null;

        for (String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid, currency, flexfield);
            if (val != null) {
                oldValues.put(flexfield, val);
            }
        }
        if ( ! oldValues.isEmpty()) {
            result = new Tuple<>(FlexUtils.saveFlexData(oldValues, true), oldValues );
        }
        return result;
    }

    private static Object getAssgrpVal(Long orgId,Long bookTypeId, Map<String, Object> valMap, Long accountid, Set<String> flexfields, Long currency,  Map<String, Object> oldValues) {
        Object result = null;

        for (String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid, currency, flexfield);
            if (val != null) {
                oldValues.put(flexfield, val);
            }
        }
        if ( ! oldValues.isEmpty()) {
            FlexValue flexValue=new FlexValue(oldValues);
            // Bank account entries for which removeIllegalFlexEntry returns true are taken out
            // before the values are saved.
            flexValue.remove(entry->removeIllegalFlexEntry(orgId,bookTypeId,currency,entry));
            result = FlexUtils.saveFlexData(flexValue.getFlexToValues(), true);
        }
        return result;
    }

    /**
     * Returns true when the entry should be removed. Only values sourced from bd_accountbanks or
     * am_accountbank are checked, and any other source is kept. A bank value is removed when no
     * row of its source matches both the bank filter built for the org, book type and currency and
     * the entry's id.
     */
    public static boolean removeIllegalFlexEntry(Long orgId,Long bookTypeId,Long currencyId,FlexValueEntry valueEntry) {

        String valueSource = valueEntry.getFlexItem().getEntity();
        if(!valueSource.equals("bd_accountbanks")&&!valueSource.equals("am_accountbank")) {
            return false;
        }
        FilterInfo bankFilterInfo = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, valueSource, SourceType.bill, Collections.singletonList(currencyId),Collections.EMPTY_LIST);
        QFilter finalFilter;
        QFilter bankFilter = bankFilterInfo.getFilter();
        finalFilter = bankFilter.and("id", "=", valueEntry.getValue());
        return !QueryServiceHelper.exists(valueSource,new QFilter[]{finalFilter});
    }

    /**
     * Loads the account from bd_accountview and collects the flexfield of each check item's
     * dimension type, skipping rows with no dimension type. The returned set is mutable because
     * callers remove fields from it.
     */
    public static Set<String> getFlexFields(long accountid) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountid, "bd_accountview");
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        Set<String> flexfields = new HashSet<>(col.size());
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (assgrp == null) {
                continue;
            }
            flexfields.add(assgrp.getString("flexfield"));
        }
        return flexfields;
    }

    /**
     * Returns an empty map when the account, org or account table id is not positive or there are
     * no fields. Each result is keyed by account master id, user type, currency and flexfield
     * joined by "_"; the value is txtval, or basepk when txtval is blank.
     */
    public static Map<String, Object> getAssgrpDefMap(Set<String> flexfields, Long orgid, Long accounttableid, Long userid,
                                                      Long accountid, Long newCurrency) {

        Map<String, Object> valMap = new HashMap<>(flexfields.size());
        if (accountid == null || accountid <= 0L || orgid <= 0L || accounttableid <= 0L || flexfields.isEmpty()) {
            return valMap;
        }

        Long acctMasterID = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview", "masterid").getLong("masterid");
        QFilter[] filters = buildFilters(flexfields, orgid, accounttableid, userid, acctMasterID, newCurrency);
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.util.AssgrpDefValUtil.getAssgrpMapWithNewCurrency", "gl_assgrpdefval",
                "entryentity.account.masterid acctmasterid, entryentity.assgrptype.flexfield flexfield, entryentity.basepk basepk, entryentity.txtval txtval, usertype, entryentity"
                        + ".currency currency", filters, null)) {
            for (Row row : ds) {
                String userStr = row.getString("usertype");
                String accountStr = row.getString("acctmasterid");
                String assgrpStr = row.getString("flexfield");
                String currency = row.getString("currency");
                // E.g. 1001_1_7_f1 for master id 1001, user type 1, currency 7 and field f1; a
                // later row with the same key overwrites an earlier one.
                String key = String.join("_", accountStr, userStr, currency, assgrpStr);
                Object value = row.get("txtval");
                if (StringUtils.isBlank(value)) {
                    value = row.getLong("basepk");
                }
                valMap.put(key, value);
            }
        }
        return valMap;
    }

    private static QFilter[] buildFilters(Set<String> flexfields, Long orgid, Long accounttableid, Long userid, Long masterAccountID, Long selectedCurrency) {
        // Matches settings for this user (user type 1 with the user in the muluser list) or for
        // all users (user type 0).
        QFilter userFilter =
                new QFilter("usertype", "=", "1").and(new QFilter("muluser.fbasedataid", "=", userid)).or(new QFilter("usertype", "=", "0"));
        // Matches settings for the account's master id or for no account.
        QFilter accountFilter = new QFilter("entryentity.account.masterid", "=", masterAccountID).or(new QFilter("entryentity.account", "=", 0L));
        QFilter assgrpFilter = new QFilter("entryentity.assgrptype.flexfield", "in", flexfields);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter acctTableFilter = new QFilter("accounttable", "=", accounttableid);
        // Currency 0 is always allowed, so currency-free settings match; the selected currency is
        // added only when it is non-null and non-zero.
        List<Long> currencyGroup = new ArrayList<>(Collections.singletonList(0L));
        if (selectedCurrency != null && selectedCurrency != 0L) {
            currencyGroup.add(selectedCurrency);
        }
        QFilter currencyFilter = new QFilter("entryentity.currency", "in", currencyGroup.toArray());
        return new QFilter[]{orgFilter, accountFilter, acctTableFilter, userFilter, accountFilter, assgrpFilter, currencyFilter};
    }

    private static Object getAssgrpValByFlexfield(Map<String, Object> valMap, Long accountid, Long currency, String flexfield) {

        // The first three elements are the priority fields: account master id, user type 1 and the
        // given currency. The last element is the flexfield and is never replaced. currency must
        // be non-null here because toString is called on it.
        String acctMasterID = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview", "masterid").getString("masterid");
        String[] actualValue = new String[]{acctMasterID, "1", currency.toString(), flexfield};
        return findTheHighPriorityAndExistingCombination(actualValue.length-1, valMap, actualValue, "");
    }
    /**
     * 递归尝试获取最高优先级的方式
     */
    private static Object findTheHighPriorityAndExistingCombination(int baseElementNumber, Map<String, Object> valMap, String[] actualValue, String curKey){
        // Walks every on/off mask of the three priority elements, trying 1 before 0 at each
        // position, so keys are tried in the order 111, 110, 101, 100, 011, 010, 001, 000. An
        // account-specific setting therefore beats a generic one, then a user-specific one beats
        // all-users, then a currency-specific one beats currency 0. The first key found in valMap
        // wins; the result is null if none is found.
        if(baseElementNumber == 0){
            return getValueOfTheCombinationIfExisted(valMap, actualValue, curKey);
        }
        Object res;
        // Each level appends one digit, separated by "_" after the first, so curKey reaches e.g.
        // "1_0_1" at depth zero.
        res = findTheHighPriorityAndExistingCombination(baseElementNumber -1, valMap, actualValue, curKey + (StringUtils.isBlank(curKey)? "":"_")+1);
        if(res != null){
            return res;
        }
        res = findTheHighPriorityAndExistingCombination(baseElementNumber -1, valMap, actualValue, curKey + (StringUtils.isBlank(curKey)? "":"_")+0);
        return res;
    }
    private static Object getValueOfTheCombinationIfExisted(Map<String, Object> valMap, String[] actualValue, String curKey){
        String[] curKeyArr = curKey.split("_");
        // Mask digit 1 keeps the real element and 0 substitutes "0"; e.g. mask "1_0_1" with actual
        // values [1001, 1, 7, f1] gives the lookup key "1001_0_7_f1".
        StringBuilder actualKey = new StringBuilder("1".equals(curKeyArr[0])? actualValue[0]:"0");
        for(int i=1; i< curKeyArr.length; i++){
            actualKey.append("_").append("1".equals(curKeyArr[i])? actualValue[i]:"0");
        }
        return valMap.get(actualKey+"_"+ actualValue[actualValue.length-1]);
    }



    /**
     * Lookup without currency. It filters on the account id itself rather than its master id, and
     * returns null when accountid, orgid or accounttableid is not positive or the account has no
     * dimensions.
     */
    public static Object getAssgrpDefVal(Long orgid, Long accounttableid, Long userid, Long accountid) {
        if (accountid == null || accountid <= 0L) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);
        // 这里的查询条件并没有币别
        if (orgid <= 0L || accounttableid <= 0L || flexfields.isEmpty()) {
            return null;
        }
        QFilter userFilter =
                new QFilter("usertype", "=", "1").and(new QFilter("muluser.fbasedataid", "=", userid)).or(new QFilter("usertype", "=", "0"));
        QFilter accountFilter = new QFilter("entryentity.account", "in", new long[]{accountid, 0L});
        QFilter assgrpFilter = new QFilter("entryentity.assgrptype.flexfield", "in", flexfields);
        QFilter[] filters = {new QFilter("org", "=", orgid), new QFilter("accounttable", "=", accounttableid), userFilter, accountFilter, assgrpFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.util.AssgrpDefValUtil.getAssgrpDefVal", "gl_assgrpdefval",
                "entryentity.account account, entryentity.assgrptype.flexfield flexfield, entryentity.basepk basepk, entryentity.txtval txtval, usertype", filters,
                null)) {
            Map<String, Object> valMap = new HashMap<>();
            for (Row row : ds) {
                String userStr = row.getString("usertype");
                String accountStr = row.getString("account");
                String assgrpStr = row.getString("flexfield");
                // Keys here are user type, account id and flexfield, e.g. "1_1001_f1", in a
                // different order from the currency-aware map.
                String key = String.join("_", userStr, accountStr, assgrpStr);
                Object value = row.get("txtval");
                if (StringUtils.isBlank(value)) {
                    value = row.getLong("basepk");
                }
                valMap.put(key, value);
            }
            return getAssgrpVal(valMap, userid, accountid, flexfields);
        }
    }

    /**
     * Collects the best default per field and passes the map to ReciprocalUtils.rebuildAssgrpId;
     * returns null if no field has a default.
     */
    private static Object getAssgrpVal(Map<String, Object> valMap, Long userid, Long accountid, Set<String> flexfields) {
        Object result = null;
        Map<String, Object> flexToVal = new HashMap<>();

        for (String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid, flexfield);
            if (val != null) {
                flexToVal.put(flexfield, val);
            }
        }
        if ( ! flexToVal.isEmpty()) {
            result = ReciprocalUtils.rebuildAssgrpId(flexToVal);
        }
        return result;
    }

    private static Object getAssgrpValByFlexfield(Map<String, Object> valMap, Long accountid, String flexfield) {

        Object val;
        // Tries four keys in order: this user on this account, all users on this account, this
        // user with no account, all users with no account. Account specificity outranks user
        // specificity.
        String key = String.join("_", "1", accountid.toString(), flexfield);
        val = valMap.get(key);
        if (val == null) {
            key = String.join("_", "0", accountid.toString(), flexfield);
            val = valMap.get(key);
        }
        if (val == null) {
            key = String.join("_", "1", "0", flexfield);
            val = valMap.get(key);
        }
        if (val == null) {
            key = String.join("_", "0", "0", flexfield);
            val = valMap.get(key);
        }
        return val;
    }


}
