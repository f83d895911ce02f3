// Stand-in for the host platform: RecycleCache, written from its callers.
package kd.bos.coderule.opplugin.pagecache;

public class RecycleCache {
}
