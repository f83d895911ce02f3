// Stand-in for the host platform: ReportQueryParam, written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** What a report query runs with: its filter, custom parameters, sort and batch. */
public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private transient ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    public Map<String, Object> getCustomParam() { return customParam; }
    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam; }
    public String getSortInfo() { return sortInfo; }
    public void setSortInfo(String sortInfo) { this.sortInfo = sortInfo; }
    public ReportBatchQueryInfo byBatchInfo() { return batchInfo; }
}
