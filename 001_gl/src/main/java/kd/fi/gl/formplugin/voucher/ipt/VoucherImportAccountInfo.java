/*
 * Holds the import facts for one account read from a lookup map: the account id, whether its check
 * flag is on, and a map from flex dimension key to a must-input flag. EMPTY carries id 0, no check
 * and no flex entries. Equality and hashing use only the id, so two infos for the same account
 * compare equal even when their flags differ.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class VoucherImportAccountInfo {

    public static final VoucherImportAccountInfo EMPTY = new VoucherImportAccountInfo(0L, Boolean.FALSE, Collections.emptyMap());

    private final long id;
    private final boolean accheck;
    private final Map<String, Boolean> flexMustInputMap;


    protected VoucherImportAccountInfo(long id, boolean accheck, Map<String, Boolean> flexMustInputMap) {
        this.id = id;
        this.accheck = accheck;
        this.flexMustInputMap = flexMustInputMap;
    }

    protected VoucherImportAccountInfo(Map<String, Object> accountInfoMap) {
        // A null map gives id 0, check false and an empty flex map. Otherwise the keys "id",
        // "enaccheck" and "checkitementry" are read with those same defaults, and each present key
        // must hold a non-null value of the cast type, or the cast or the unboxing throws.
        this.id = accountInfoMap != null ? (Long) accountInfoMap.getOrDefault("id", 0L) : 0L;
        this.accheck = accountInfoMap != null ? (Boolean) accountInfoMap.getOrDefault("enaccheck", Boolean.FALSE) : Boolean.FALSE;
        this.flexMustInputMap = accountInfoMap != null ? (Map) accountInfoMap.getOrDefault("checkitementry", Collections.emptyMap()) : Collections.emptyMap();
    }

    protected long getId() {
        return id;
    }

    protected boolean isAccheck() {
        return accheck;
    }

    protected Map<String, Boolean> getFlexMustInputMap() {
        return flexMustInputMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoucherImportAccountInfo that = (VoucherImportAccountInfo) o;
        // Only the id is compared, which matches hashCode, so these objects dedupe by account in
        // sets and map keys.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
