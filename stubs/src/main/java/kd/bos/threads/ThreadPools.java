// Stand-in for the host platform: ThreadPools, written from its callers.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.threads.impl.ThreadPoolImpl;

/** Real thread pools, and one-off tasks on a thread of their own. */
public class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(named("once"));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPoolImpl(Executors.newFixedThreadPool(size, named(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        ONCE.execute(new RequestContextRunnable(task, RequestContext.getOrCreate()));
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext oc) {
        ONCE.execute(new RequestContextRunnable(() -> {
            OperationContext.set(oc);
            task.run();
        }, RequestContext.getOrCreate()));
    }

    private static ThreadFactory named(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
