// Stand-in for the host platform: ThreadContext, written from its callers.
package kd.bos.algo.env;

public class ThreadContext {
}
