// Stand-in for the host platform: LocalCacheHelper, written from its callers.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheHelper {
}
