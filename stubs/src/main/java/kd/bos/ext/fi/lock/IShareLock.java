// Stand-in for the host platform: IShareLock, written from its callers.
package kd.bos.ext.fi.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named lock, shared or exclusive, held until released (in memory: one lock table for the process).
 * Shared holders may join each other; an exclusive holder excludes everyone else.
 */
public interface IShareLock {
    static IShareLock create() {
        return new Local();
    }

    boolean requireLock(String key, boolean isShare, long seconds);

    /** Releases every lock this instance holds. */
    void release();

    boolean refreshLock(String key);

    boolean setTimeout(String key, long secsToTimeout, boolean refreshLock);

    void forceRelease(String key);

    final class Local implements IShareLock {
        /** key: holders; a held exclusive lock has one holder and a negative count. */
        private static final Map<String, Map<Local, Integer>> TABLE = new HashMap<>();
        private static final Map<String, Boolean> SHARED = new HashMap<>();
        private final List<String> held = new ArrayList<>();

        @Override
        public boolean requireLock(String key, boolean isShare, long seconds) {
            synchronized (TABLE) {
                Map<Local, Integer> holders = TABLE.computeIfAbsent(key, k -> new HashMap<>());
                boolean othersHold = holders.keySet().stream().anyMatch(h -> h != this);
                if (othersHold && (!isShare || !SHARED.getOrDefault(key, false))) {
                    return false;
                }
                SHARED.put(key, isShare);
                holders.merge(this, 1, Integer::sum);
                held.add(key);
                return true;
            }
        }

        @Override
        public void release() {
            synchronized (TABLE) {
                for (String key : held) {
                    Map<Local, Integer> holders = TABLE.get(key);
                    if (holders != null) {
                        holders.remove(this);
                        if (holders.isEmpty()) {
                            TABLE.remove(key);
                            SHARED.remove(key);
                        }
                    }
                }
                held.clear();
            }
        }

        @Override
        public boolean refreshLock(String key) {
            synchronized (TABLE) {
                return TABLE.containsKey(key);
            }
        }

        @Override
        public boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
            return refreshLock(key);
        }

        @Override
        public void forceRelease(String key) {
            synchronized (TABLE) {
                TABLE.remove(key);
                SHARED.remove(key);
            }
        }
    }
}
