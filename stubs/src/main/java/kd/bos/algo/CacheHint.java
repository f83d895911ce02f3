// Stand-in for the host platform: CacheHint, written from its callers.
package kd.bos.algo;

public class CacheHint {
    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
