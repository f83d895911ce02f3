// Stand-in for the host platform: ThreadPools, written from its callers.
package kd.bos.threads;

public class ThreadPools {
}
