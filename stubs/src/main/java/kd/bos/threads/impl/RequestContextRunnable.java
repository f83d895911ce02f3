// Stand-in for the host platform: RequestContextRunnable, written from its callers.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

/** Runs a task with a copy of the given context set on the running thread, then puts the old one back. */
public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext rc;

    public RequestContextRunnable(Runnable task, RequestContext rc) {
        this.task = task;
        this.rc = rc == null ? null : rc.copy();
    }

    @Override
    public void run() {
        RequestContext old = RequestContext.getOrCreate();
        RequestContext.copyAndSet(rc);
        try {
            task.run();
        } finally {
            RequestContext.set(old);
        }
    }
}
