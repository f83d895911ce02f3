// Stand-in for the host platform: ThreadCache, written from its callers.
package kd.bos.cache;

public class ThreadCache {
}
