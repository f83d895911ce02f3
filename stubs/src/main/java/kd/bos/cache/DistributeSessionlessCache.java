// Stand-in for the host platform: DistributeSessionlessCache, written from its callers.
package kd.bos.cache;

public class DistributeSessionlessCache {
}
