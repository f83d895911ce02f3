// Stand-in for the host platform (its other module, fi.bd): DistributeCache, written from its callers.
package kd.fi.bd.cache;

public class DistributeCache {
}
