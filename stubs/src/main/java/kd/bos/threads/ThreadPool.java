// Stand-in for the host platform: ThreadPool, written from its callers.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** A pool of real threads; a task given a context runs under a copy of it. */
public interface ThreadPool {
    void execute(Runnable task);

    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext rc);

    void close();
}
