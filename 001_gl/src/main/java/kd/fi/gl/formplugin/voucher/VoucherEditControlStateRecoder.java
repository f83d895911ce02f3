/*
 * Tracks which header panels and entry cells of the voucher edit form are disabled. Changes are
 * first buffered in a map and a table, then merged on close into a BitSet that is stored in the
 * page cache as JSON of its bytes. A set bit means disabled. getEntryState reads only the cached
 * BitSet, so recorded changes become visible only after close has run.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * @description 记录凭证编辑界面中表头、分录的控件状态.
 */
public class VoucherEditControlStateRecoder implements AutoCloseable {

    /**
     * Page cache key holding the serialized BitSet shared by every instance on the same page.
     */
    private static final String KEY_CONTROL_STATE = "voucherControlState";

    private final IPageCache pageCache;

    /**
     * 表头控件状态改变记录，true表示可编辑，false表示不可编辑
     */
    private final Map<String, Boolean> headStateMap;
    /**
     * 分录控件状态改变记录，true表示可编辑，false表示不可编辑
     */
    private final Table<String, Integer, Boolean> entryStateTable;

    protected VoucherEditControlStateRecoder(IPageCache pageCache) {
        this.pageCache = pageCache;
        headStateMap = new HashMap<>(8);
        entryStateTable = HashBasedTable.create();
    }

    /**
     * Keys missing from HEAD_INDEX are ignored silently. Recording the same key again overwrites
     * the earlier value until close.
     */
    protected void recordHeadState(boolean enable, String... ctrlKeys) {
        for (String ctrlKey : ctrlKeys) {
            if (Configuration.HEAD_INDEX.containsKey(ctrlKey)) {
                headStateMap.put(ctrlKey, enable);
            }
        }
    }

    /**
     * Keys missing from ENTRY_FACTOR are ignored. Each cell is keyed by control key and row, and a
     * later call for the same cell replaces the value.
     */
    protected void recordEntryState(boolean enable, int rowIndex, String... ctrlKeys) {
        for (String ctrlKey : ctrlKeys) {
            if (Configuration.ENTRY_FACTOR.containsKey(ctrlKey)) {
                entryStateTable.put(ctrlKey, rowIndex, enable);
            }
        }
    }

    /**
     * If any of the four header bits is set, every entry control reads as not editable. Otherwise
     * the cell is editable unless its own bit is set. Unregistered keys throw instead of returning
     * a default.
     */
    protected boolean getEntryState(String ctrlKey, int rowIndex) {
        if (!Configuration.ENTRY_FACTOR.containsKey(ctrlKey)) {
            throw new IllegalArgumentException("unregister field, see Configuration.entryFactor");
        }
        BitSet controlState = getOrCreateStateFromCache();
        for (Integer headIndex : Configuration.HEAD_INDEX.values()) {
            if (controlState.get(headIndex)) {
                return false;
            }
        }
        return !controlState.get(Configuration.calcEntryIndex(ctrlKey, rowIndex));
    }

    /**
     * When nothing was recorded, the cache is left untouched. Otherwise the new states are merged
     * onto the cached bits, so earlier cells keep their state. The flag is inverted so that a set
     * bit means disabled. The buffers are then cleared, so a repeated close writes nothing new.
     */
    @Override
    public void close() {
        if (headStateMap.isEmpty() && entryStateTable.isEmpty()) {
            return;
        }
        BitSet controlState = getOrCreateStateFromCache();
        headStateMap.forEach((key, enable) -> controlState.set(Configuration.calcHeadIndex(key), !enable));
        entryStateTable.cellSet().forEach(
            cell -> controlState.set(Configuration.calcEntryIndex(cell.getRowKey(), cell.getColumnKey()), !cell.getValue()));

        pageCache.put(KEY_CONTROL_STATE, SerializationUtils.toJsonString(controlState.toByteArray()));
        headStateMap.clear();
        entryStateTable.clear();
    }

    /**
     * With no cached value the result is an empty BitSet, which means every control counts as
     * enabled.
     */
    private BitSet getOrCreateStateFromCache() {
        String controlState = pageCache.get(KEY_CONTROL_STATE);
        if (controlState == null) {
            return new BitSet();
        }
        return BitSet.valueOf(SerializationUtils.fromJsonString(controlState, byte[].class));
    }

    private static class Configuration {
        private static final Map<String, Integer> HEAD_INDEX =
            ImmutableMap.of("vpanel", 0, "advconap", 1, "entriespanel", 2, "entries", 3);
        /**
         * 字段顺序规划
         */
        private static final Map<String, Integer> ENTRY_FACTOR =
            ImmutableMap.of("debitlocal", 1, "creditlocal", 2, "edescription", 3);

        private static Integer calcHeadIndex(String headKey) {
            return HEAD_INDEX.get(headKey);
        }

        /**
         * Entry bits start right after the header bits 0 to 3. ENTRY_FACTOR starts at 1, which is
         * why one is subtracted. For example, row 0 debitlocal gives 3+0+1=4, row 0 edescription
         * gives 3+3=6, row 1 debitlocal gives 3+3+1=7, and row 2 creditlocal gives 3+6+2=11.
         */
        private static Integer calcEntryIndex(String entryKey, int rowIndex) {
            int offset = rowIndex * ENTRY_FACTOR.size() + ENTRY_FACTOR.get(entryKey);
            return HEAD_INDEX.size() - 1 + offset;
        }
    }
}
