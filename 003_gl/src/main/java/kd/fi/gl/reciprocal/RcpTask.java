/*
 * Holds the state of one reciprocal task. This state is a random id, entry ids grouped by source
 * type, separate source and target entry-id sets, string keys, account and assgrp id sets, and a
 * map of SimulateRecord objects by Long key. Getters return the live collections, so callers that
 * change them change the task itself.
 */
package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.fi.gl.reciprocal.simulate.SimulateRecord;

public class RcpTask {

    private String taskId;

    private Map<String, Set<Long>> srcTypeAndEntryIdMap = new HashMap<>();

    private Set<Long> srcEntryIds = new HashSet<>();

    private Set<Long> tgtEntryIds = new HashSet<>();

    private Set<String> keys = new HashSet<>();

    private Set<Long> accountIds;

    private Set<Long> assgrpIds;

    /**
     * Stays null until setRecordAndWOAmountMap is called.
     */
    Map<Long, SimulateRecord> recordAndWOAmountMap;

    public Map<Long, SimulateRecord> getRecordAndWOAmountMap() {
        return recordAndWOAmountMap;
    }

    public void setRecordAndWOAmountMap(final Map<Long, SimulateRecord> recordAndWOAmountMap) {
        this.recordAndWOAmountMap = recordAndWOAmountMap;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(final Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getAssgrpIds() {
        return assgrpIds;
    }

    public void setAssgrpIds(final Set<Long> assgrpIds) {
        this.assgrpIds = assgrpIds;
    }

    public RcpTask() {
        // The id is the UUID text with its four hyphens removed, which leaves 32 hexadecimal
        // characters.
        this.taskId = UUID.randomUUID().toString().replaceAll("-", "");
    }

    public String getTaskId() {
        return taskId;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public void addKey(String key) {
        keys.add(key);
    }

    /**
     * "-1" means all types and returns a new set joining every type's ids. Any other type returns
     * the stored set itself, or null if no id was ever added for that type.
     */
    public Set<Long> getEntryIds(String srcType) {
        if ("-1".equals(srcType)) {
            Set<Long> ids = new HashSet<>();
            for (Set<Long> tmpIds : srcTypeAndEntryIdMap.values()) {
                ids.addAll(tmpIds);
            }
            return ids;
        }
        return srcTypeAndEntryIdMap.get(srcType);
    }

    public void addEntryId(String srcType, Long id) {
        // A LinkedHashSet keeps each type's ids in insertion order and drops duplicates.
        Set<Long> ids = srcTypeAndEntryIdMap.computeIfAbsent(srcType, k -> new LinkedHashSet<>());
        ids.add(id);
    }

    public void addSrcEntryId(Long id) {
        srcEntryIds.add(id);
    }

    public Set<Long> getSrcEntryId() {
        return srcEntryIds;
    }

    public void addTgtEntryId(Long id) {
        tgtEntryIds.add(id);
    }

    public Set<Long> getTgtEntryId() {
        return tgtEntryIds;
    }

    public void addAccount(Long accountId) {
        // Created on first use, so accountIds stays null until an id or a set is supplied.
        Set<Long> accountIds = getAccountIds();
        if (accountIds == null) {
            accountIds = new HashSet<>();
        }
        accountIds.add(accountId);
        setAccountIds(accountIds);
    }

    public void addAssgrp(Long assgrpId) {
        // Created lazily like the account set, so assgrpIds is null until the first id or setter
        // call.
        Set<Long> assgrpIds = getAssgrpIds();
        if (assgrpIds == null) {
            assgrpIds = new HashSet<>();
        }
        assgrpIds.add(assgrpId);
        setAssgrpIds(assgrpIds);
    }
}
