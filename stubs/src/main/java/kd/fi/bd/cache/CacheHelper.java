// Stand-in for the host platform (its other module, fi.bd): CacheHelper, written from its callers.
package kd.fi.bd.cache;

public class CacheHelper {
}
