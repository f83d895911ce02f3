// Stand-in for the host platform (its other module, fi.bd): CacheModule, written from its callers.
package kd.fi.bd.cache;

public enum CacheModule {
    cashItemDesignate
}
