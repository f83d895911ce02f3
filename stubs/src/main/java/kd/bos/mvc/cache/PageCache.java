// Stand-in for the host platform: PageCache, written from its callers.
package kd.bos.mvc.cache;

public class PageCache {
}
