// Stand-in for the host platform: ThreadPool, written from its callers.
package kd.bos.threads;

public class ThreadPool {
}
