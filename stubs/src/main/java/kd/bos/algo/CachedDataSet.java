// Stand-in for the host platform: CachedDataSet, written from its callers.
package kd.bos.algo;

public class CachedDataSet {
}
