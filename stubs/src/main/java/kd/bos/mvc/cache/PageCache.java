// Stand-in for the host platform: PageCache, written from its callers.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** A page cache: a map of strings per page (caches made for the same page id share it). */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final String pageId;
    private final Map<String, String> values;
    public PageCache(String pageId) { this.pageId = pageId; values = pageId == null ? new LinkedHashMap<>() : PAGES.computeIfAbsent(pageId, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>())); }
    public PageCache(String pageId, boolean distributed) { this(pageId); }
    @Override public String get(String key) { return values.get(key); }
    @Override public void put(String key, String value) { if (value == null) values.remove(key); else values.put(key, value); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return new LinkedHashMap<>(values); }
    @Override public String getPageId() { return pageId; }
}
