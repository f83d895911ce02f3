// Stand-in for the host platform: AccountRef, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Old account to new account, with the new account's default assist values per old account. */
public class AccountRef {
    private final Map<Long, Long> oldAndNewAccountRef = new LinkedHashMap<>();
    private final Map<Long, AssGrpDefaultVal> defaultAssgrp = new HashMap<>();

    public void addAccountRef(Long newAccountId, Long oldAccountId, Map<String, Object> assgrpRef) {
        oldAndNewAccountRef.put(oldAccountId, newAccountId);
        AssGrpDefaultVal val = new AssGrpDefaultVal();
        if (assgrpRef != null) {
            val.getAssgrpRef().putAll(assgrpRef);
        }
        defaultAssgrp.put(oldAccountId, val);
    }

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    public AssGrpDefaultVal getDefaultAssgrp(Long oldAccountId) {
        return defaultAssgrp.computeIfAbsent(oldAccountId, k -> new AssGrpDefaultVal());
    }
}
