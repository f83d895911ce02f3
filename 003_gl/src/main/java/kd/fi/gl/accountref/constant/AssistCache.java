/*
 * Memoizes assist-group lookups for one run. Old assist-group ids map to a field-to-value map that
 * is filled one field at a time. New assist-value texts map to their assist-group ids. Both outer
 * maps are ConcurrentHashMaps and accept calls from several threads, but each inner per-group map
 * is a plain HashMap.
 */
package kd.fi.gl.accountref.constant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 核算项值的缓存对象，key-辅助核算项ID value-Map对象（key-核算项基础资料字段，value-字段值）
 */
public class AssistCache {

    /**
     * 旧辅助属性组合ID与（辅助核算项基础资料字段与字段值）的映射关系
     */
    private Map<Long, Map<String, Object>> oldAssgrpAndValMap;

    /**
     * 新的辅助属性组合值文本与辅助属性组合ID的映射关系
     */
    private Map<String, Long> newAssvalAndAssgrpMap;

    public AssistCache() {
        oldAssgrpAndValMap = new ConcurrentHashMap<>(1024);

        newAssvalAndAssgrpMap = new ConcurrentHashMap<>(1024);
    }

    public Map<String, Object> getOldAssvalFromCache(Long oldAssgrpId) {
        return oldAssgrpAndValMap.get(oldAssgrpId);
    }

    /**
     * 对辅助属性组合下的辅助核算项与值放缓存
     *
     * @param assgrpId  辅助属性组合ID
     * @param flexField 辅助核算项基础资料字段
     * @param value     核算项的成员
     */
    public void cacheOldAssval(Long assgrpId, String flexField, Object value) {
        // The inner map is created on first use of a group id, so repeated calls with the same id
        // add fields to one map. The outer map is concurrent and rejects a null key, so assgrpId
        // must not be null.
        Map<String, Object> map = oldAssgrpAndValMap.computeIfAbsent(assgrpId, k -> {
            return new HashMap<>(32);
        });
        map.put(flexField, value);
    }

    public Long getNewAssgrpId(String newAssval) {
        return newAssvalAndAssgrpMap.get(newAssval);
    }

    public void cacheAssvalAndAssgrp(String assval, Long assgrpId) {
        // Neither a null text nor a null id is accepted here, and a repeated text replaces the
        // earlier id.
        newAssvalAndAssgrpMap.put(assval, assgrpId);
    }

    public boolean existsOldAssvalCache(Long oldAssgrpId) {
        // Becomes true as soon as any one field has been cached for the group.
        return getOldAssvalFromCache(oldAssgrpId) != null;
    }

    public boolean existsNewAssgrpCache(String newAssval) {
        return getNewAssgrpId(newAssval) != null;
    }
}
