// Stand-in for the host platform: LocalCacheKey, written from its callers.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheKey {
}
