// Stand-in for the host platform: AccountTableRef, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** A switch from an old account table to a new one, with the account mapping between them. */
public class AccountTableRef {
    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final AccountRef accountRef;

    public AccountTableRef(long oldAccountTableId, long newAccountTableId, AccountRef accountRef) {
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = accountRef;
    }

    public long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public long getNewAccountTableId() {
        return newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    public Long getNewAccountId(Long oldAccountId) {
        return accountRef.getOldAndNewAccountRef().get(oldAccountId);
    }

    /** The old accounts that map to a new account. */
    public Set<Long> getOldAccountIds(Long newAccountId) {
        return accountRef.getOldAndNewAccountRef().entrySet().stream().filter(e -> e.getValue().equals(newAccountId))
                .map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<Long> getOldAccountIdSet() {
        return new HashSet<>(accountRef.getOldAndNewAccountRef().keySet());
    }

    public Set<Long> getNewAccountIdSet() {
        return new HashSet<>(accountRef.getOldAndNewAccountRef().values());
    }

    public AssGrpDefaultVal getNewDefaultAssgrp(Long oldAccountId) {
        return accountRef.getDefaultAssgrp(oldAccountId);
    }
}
