/*
 * Extends BatchInitInfo to gather a batch of opening-balance documents instead of rows. Besides
 * the parent's sets, each add records the org, booktype and accounttable ids, takes the account
 * from account.masterid, and maps a composite key to the document id. This add builds no
 * InitBalInfo, so initBals stays empty when only this path is used.
 */
package kd.fi.gl.closeinit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

/**
 * 批量收集期初余额单据中的各维度id，并记录拼接键到单据id的映射
 */
public class BatchQueryInitInfo extends BatchInitInfo {
    Set<Long> orgIds = new HashSet<>(1);
    Set<Long> accountTable = new HashSet<>(1);
    Set<Long> bookType = new HashSet<>(1);
    Map<String, Long> keyMap = new HashMap<>(200);

    public BatchQueryInitInfo(int comsize) {
        super(comsize);
    }

    public void add(DynamicObject initBal) {
        this.orgIds.add(initBal.getLong(GLField.id_("org")));
        this.bookType.add(initBal.getLong(GLField.id_("booktype")));
        this.accountTable.add(initBal.getLong(GLField.id_("accounttable")));
        this.accounts.add(initBal.getLong("account.masterid"));
        this.assgrps.add(initBal.getLong(GLField.id_("assgrp")));
        this.currencys.add(initBal.getLong(GLField.id_("currency")));
        this.measureunits.add(initBal.getLong(GLField.id_("measureunit")));
        for (int i = 1; i <= comsize; i++) {
            Set<Long> set = comassist.computeIfAbsent(i, x -> new HashSet<>());
            set.add(initBal.getLong(GLField.id_("comassist" + i)));
        }

        // A later document with the same key replaces the earlier id in keyMap.
        this.keyMap.put(getKey(initBal), initBal.getLong("id"));
    }

    /**
     * Uses the same field order and "-" separator as the parent's row key, so a key here matches a
     * key in initBals only when the row's account column holds the same account master id.
     */
    private String getKey(DynamicObject initBal) {
        String key = String.join("-"
                , initBal.getString(GLField.id_("org"))
                , initBal.getString(GLField.id_("booktype"))
                , initBal.getString(GLField.id_("accounttable"))
                , initBal.getString("account.masterid")
                , initBal.getString(GLField.id_("assgrp"))
                , initBal.getString(GLField.id_("currency"))
                , initBal.getString(GLField.id_("measureunit"))
        );
        StringBuilder sb = new StringBuilder(key);
        for (int i = 1; i <= comsize; i++) {
            sb.append("-").append(initBal.getLong(GLField.id_("comassist" + i)));
        }
        return sb.toString();
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getAccountTable() {
        return accountTable;
    }

    public Set<Long> getBookType() {
        return bookType;
    }

    public Map<String, Long> getKeyMap() {
        return keyMap;
    }

    @Override
    public void clear() {
        // The parent's collections are emptied first, then the org, accounttable and booktype
        // sets; comsize is kept.
        super.clear();
        this.orgIds.clear();
        this.accountTable.clear();
        this.bookType.clear();
    }


}
