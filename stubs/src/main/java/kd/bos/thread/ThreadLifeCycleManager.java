// Stand-in for the host platform: ThreadLifeCycleManager, written from its callers.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

/** Hands back the executor the host would watch over; the stand-in watches nothing. */
public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
