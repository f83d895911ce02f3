// Stand-in for the host platform (its other module, fi.bd): FIXDBShardingHelper, written from its callers.
package kd.fi.bd.util.xdb;

public class FIXDBShardingHelper {
}
