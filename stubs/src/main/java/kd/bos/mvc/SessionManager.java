// Stand-in for the host platform: SessionManager, written from its callers.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** The open views of the session, by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();
    public static SessionManager getCurrent() { return CURRENT; }
    public IFormView getView(String pageId) { return views.get(pageId); }
    public IFormView getViewNoPlugin(String pageId) { return views.get(pageId); }
    /** The page cache of an open page (a new one when the page is not open). */
    public kd.bos.form.IPageCache getPageCache(String pageId) { IFormView v = views.get(pageId); return v != null ? v.getPageCache() : new kd.bos.mvc.cache.PageCache(pageId); }
    public void put(String pageId, IFormView view) { views.put(pageId, view); }
    public void remove(String pageId) { views.remove(pageId); }
}
