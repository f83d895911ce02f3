// Stand-in for the host platform: IReportCache, written from its callers.
package kd.bos.entity.report;

public interface IReportCache {
    void setReportQueryParam(String pageId, ReportQueryParam queryParam);
    ReportQueryParam getReportQueryParam(String pageId);
}
