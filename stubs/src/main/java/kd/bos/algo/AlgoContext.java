// Stand-in for the host platform: AlgoContext, written from its callers.
package kd.bos.algo;

import kd.bos.algo.env.ThreadContext;

/** A scope opened by Algo.newContext(); closing it closes what was attached to the thread's context. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
        ThreadContext.getCurrent().close();
    }
}
