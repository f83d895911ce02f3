// Stand-in for the host platform: BillNoChangeCache, written from its callers.
package kd.bos.coderule.opplugin.pagecache;

public class BillNoChangeCache {
}
