// Stand-in for the host platform: ThreadPoolImpl, written from its callers.
package kd.bos.threads.impl;

public class ThreadPoolImpl {
}
