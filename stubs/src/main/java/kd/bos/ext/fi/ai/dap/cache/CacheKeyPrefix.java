// Stand-in for the host platform: CacheKeyPrefix, written from its callers.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION
}
