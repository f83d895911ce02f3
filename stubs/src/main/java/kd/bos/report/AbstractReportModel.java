// Stand-in for the host platform: AbstractReportModel, written from its callers.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;

public abstract class AbstractReportModel implements IReportListModel {
    private String pageId;
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
}
