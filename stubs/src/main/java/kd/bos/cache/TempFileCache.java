// Stand-in for the host platform: TempFileCache, written from its callers.
package kd.bos.cache;

public class TempFileCache {
}
