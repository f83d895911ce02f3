// Stand-in for the host platform: DLock, written from its callers.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A named lock shared by the process (the stand-in runs one node); closing releases what this handle holds. */
public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int held;

    private DLock(String key) {
        // Locks live in a process-wide map keyed by name, so only threads of this JVM exclude each
        // other, unlike the platform's distributed lock, which spans nodes.
        lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            held++;
            return true;
        }
        return false;
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            if (lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public void unlock() {
        if (held > 0) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }
}
