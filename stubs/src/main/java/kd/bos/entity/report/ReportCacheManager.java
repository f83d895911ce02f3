// Stand-in for the host platform: ReportCacheManager, written from its callers.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** The report cache: query parameters by page id, in memory. */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportQueryParam> params = new HashMap<>();
    private final IReportCache cache = new IReportCache() {
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) { params.put(pageId, queryParam); }
        public ReportQueryParam getReportQueryParam(String pageId) { return params.get(pageId); }
    };
    public static ReportCacheManager getInstance() { return INSTANCE; }
    public IReportCache getCache() { return cache; }
}
