/*
 * Pools Object[] row buffers per RowMeta on the current thread, so rows can be reused instead of
 * reallocated. openStorage must run for a RowMeta before useOne or recycleOne on the same thread;
 * otherwise they throw IllegalStateException. The per-thread map is shared by every instance, and
 * close() empties it.
 */
package kd.fi.gl.report.export;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.env.ThreadContext;
import kd.bos.dataentity.Tuple;

/**
 * a simple row recycler.
 */
public class RecyclableRowStorage implements Closeable {
    //shared storage by metadata.
    private static final ThreadLocal<Map<RowMeta, Tuple<Queue<Object[]>, Integer>>> storages = new ThreadLocal<>();

    /**
     * Registers the instance with the thread context so close() runs when that context closes.
     */
    public RecyclableRowStorage() {
        ThreadContext.getCurrent().addCloseable(this);
    }

    /**
     * Only the first open on a thread creates the map and registers a closer. Because
     * computeIfAbsent is used, reopening the same RowMeta keeps its original limit.
     */
    public void openStorage(RowMeta rowMeta, int limit) {
        if (storages.get() == null) {
            storages.set(new HashMap<>(4));
            //attach a storage closer to context, for auto close.
            ThreadContext.getCurrent().addCloseable(new RecyclableRowStorage());
        }
        storages.get().computeIfAbsent(rowMeta, key -> new Tuple<>(new LinkedList<>(), limit));
    }

    public Object[] useOne(RowMeta rowMeta) {
        if (!storages.get().containsKey(rowMeta)) {
            throw new IllegalStateException("storage not open yet.");
        }
        Queue<Object[]> storage = storages.get().get(rowMeta).item1;
        // An empty pool gets a fresh array sized to the field count, so poll never returns null
        // here.
        if (storage.isEmpty()) {
            storage.offer(new Object[rowMeta.getFieldCount()]);
        }

        return storage.poll();
    }

    public void recycleOne(AbstractRow row) {
        // Only PersistedArrayRow values are pooled; any other row is ignored silently.
        if (!(row instanceof PersistedArrayRow)) {
            return;
        }

        if (!storages.get().containsKey(row.getRowMeta())) {
            throw new IllegalStateException("storage not open yet.");
        }

        Tuple<Queue<Object[]>, Integer> tuple = storages.get().get(row.getRowMeta());
        // The check uses <=, so a pool can reach limit + 1 arrays. For limit 2, sizes 0, 1 and 2
        // each accept one more array. The values are nulled before queueing, so the next user gets
        // empty slots.
        if (tuple.item1.size() <= tuple.item2) {
            Arrays.fill(row.values(), null);
            tuple.item1.offer(row.values());
        }
    }

    @Override
    public void close() {
        Map<RowMeta, Tuple<Queue<Object[]>, Integer>> repo = storages.get();
        if (repo != null) {
            repo.clear();
        }
    }
}
