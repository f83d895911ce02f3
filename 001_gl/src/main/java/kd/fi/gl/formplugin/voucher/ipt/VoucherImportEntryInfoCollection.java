/*
 * Lists the entry wrappers built from a voucher's raw entry maps. As each entry is added, it
 * records the distinct account numbers and, for each flex field, the set of base data numbers
 * found in its assgrp values. Callers read these sets, look the numbers up, and pass the results
 * back through setAccountInfo. That method hands each entry the account info that matches its
 * number.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoucherImportEntryInfoCollection extends ArrayList<VoucherImportEntryInfo> {


    /**
     * Holds one copy of each number. Entries without an account add the empty string.
     */
    private final Set<String> accountNumberSet;

    /**
     * Maps each flex-field key to the "number" strings found under that key across all entries.
     */
    private final Map<String, Set<String>> flexFieldBaseDataNumsMap;

    @SuppressWarnings("unchecked")
    protected VoucherImportEntryInfoCollection(List<Map<String, Object>> entryInfoMapList) {
        // The index sets are created before the loop because the overridden add below fills them
        // for each entry.
        super(entryInfoMapList.size());
        this.accountNumberSet = new HashSet<>(entryInfoMapList.size());
        this.flexFieldBaseDataNumsMap = new HashMap<>(entryInfoMapList.size());
        for (Map<String, Object> entryInfoMap : entryInfoMapList) {
            VoucherImportEntryInfo voucherImportEntryInfo = new VoucherImportEntryInfo(entryInfoMap);
            this.add(voucherImportEntryInfo);
        }
    }

    /**
     * Only entries that pass through this method are indexed. The indexes are updated only when
     * the list really grew.
     */
    @Override
    public final boolean add(VoucherImportEntryInfo voucherImportEntryInfo) {
        boolean add = super.add(voucherImportEntryInfo);
        if (add) {
            accountNumberSet.add(voucherImportEntryInfo.getAccountNumber());
            Map<String, Object> assgrpInfo = voucherImportEntryInfo.getAssgrp().getFlexFieldValueMap();
            if (assgrpInfo != null) {
                for (Map.Entry<String, Object> assgrpEntry : assgrpInfo.entrySet()) {
                    Object value = assgrpEntry.getValue();
                    // Only map values with a String "number" are recorded; other values are
                    // skipped.
                    if (value instanceof Map) {
                        Map<String, Object> valueMap = (Map<String, Object>) value;
                        Object numberValue = valueMap.get("number");
                        if (numberValue instanceof String) {
                            Set<String> baseDataNums = flexFieldBaseDataNumsMap.computeIfAbsent(assgrpEntry.getKey(), k -> new HashSet<>(16));
                            baseDataNums.add((String) numberValue);
                        }
                    }
                }
            }
        }
        return add;
    }


    /**
     * A null or empty lookup gives every entry the EMPTY info. Otherwise an unmatched number also
     * falls back to EMPTY, so the entry-level setter never receives null.
     */
    protected void setAccountInfo(Map<String, VoucherImportAccountInfo> accountNumberInfoMap) {
        if (accountNumberInfoMap == null || accountNumberInfoMap.isEmpty()) {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                voucherImportEntryInfo.setAccountInfo(VoucherImportAccountInfo.EMPTY);
            }
            return;
        }
        for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
            String accountNumber = voucherImportEntryInfo.getAccountNumber();
            voucherImportEntryInfo.setAccountInfo(accountNumberInfoMap.getOrDefault(accountNumber, VoucherImportAccountInfo.EMPTY));
        }
    }


    /**
     * Returns the live set; changes by the caller alter this collection's index.
     */
    protected Set<String> getAccountNumberSet() {
        return accountNumberSet;
    }


    /**
     * Returns the live map of sets, shared with the caller as it is.
     */
    protected Map<String, Set<String>> getFlexFieldBaseDataNumsMap() {
        return flexFieldBaseDataNumsMap;
    }
}
