/*
 * Reads an account row's checkitementry collection and indexes each entry's assist item by its
 * flex field, recording whether that dimension takes detail data only and the dimension's name.
 * Entries without an assist item are skipped, and a flex field seen twice keeps the later entry's
 * values. isAssist is true once any dimension is recorded. The getters hand out the maps
 * themselves, so a caller's changes alter this object.
 */
package kd.fi.gl.accsys;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 科目信息: the assist dimensions of an account (bd_accountview), by flex field.
 */
public class AccountInfo {
    /** flex field -> the dimension takes detail (leaf) data only. */
    private final Map<String, Boolean> flexToIsLeaf = new HashMap<>();
    /** flex field -> dimension name. */
    private final Map<String, String> assFlexToNameMap = new HashMap<>();

    public AccountInfo(DynamicObject account) {
        DynamicObjectCollection entries = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject entry : entries) {
            DynamicObject item = entry.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            String flex = item.getString("flexfield");
            flexToIsLeaf.put(flex, entry.getBoolean("isdetail"));
            assFlexToNameMap.put(flex, item.getString("name"));
        }
    }

    public boolean isAssist() {
        return !flexToIsLeaf.isEmpty();
    }

    public Map<String, Boolean> getFlexToIsLeaf() {
        return flexToIsLeaf;
    }

    public Map<String, String> getAssFlexToNameMap() {
        return assFlexToNameMap;
    }
}
