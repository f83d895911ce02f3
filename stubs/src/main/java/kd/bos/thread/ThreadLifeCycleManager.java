// Stand-in for the host platform: ThreadLifeCycleManager, written from its callers.
package kd.bos.thread;

public class ThreadLifeCycleManager {
}
