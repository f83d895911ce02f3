// Stand-in for the host platform: ThreadPoolImpl, written from its callers.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

/** A ThreadPool over an executor service; tasks run under the caller's context (or the one given). */
public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContext.getOrCreate());
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        executor.execute(new RequestContextRunnable(task, rc));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.getOrCreate());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        RequestContext copy = rc == null ? null : rc.copy();
        return executor.submit(() -> {
            RequestContext old = RequestContext.getOrCreate();
            RequestContext.copyAndSet(copy);
            try {
                return task.call();
            } finally {
                RequestContext.set(old);
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
