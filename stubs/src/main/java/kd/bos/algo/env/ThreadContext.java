// Stand-in for the host platform: ThreadContext, written from its callers.
package kd.bos.algo.env;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The current thread's context: closeables attached to it are closed when it closes. */
public class ThreadContext {
    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(ThreadContext::new);
    private final List<Closeable> closeables = new ArrayList<>();

    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    public void addCloseable(Closeable c) {
        closeables.add(c);
    }

    public void close() {
        List<Closeable> l = new ArrayList<>(closeables);
        closeables.clear();
        for (Closeable c : l) {
            try {
                c.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
