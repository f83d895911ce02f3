// Stand-in for the host platform: ReportList, written from its callers.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.report.ReportListModel;

/** The list of a report: submitting a task runs the report's data plug-in and keeps its rows. */
public class ReportList extends AbstractGrid {
    private final ReportListModel reportModel = new ReportListModel();
    private boolean asynQuery, defaultSelectRow, closed;

    public IReportListModel getReportModel() { return reportModel; }
    public ReportListModel getListModel() { return reportModel; }
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        if (view != null) reportModel.setPageId(view.getPageId());
        reportModel.query(queryParam, selectedObj);
    }
    public void refresh() { if (reportModel.getReportQueryParam() != null) reportModel.query(reportModel.getReportQueryParam(), null); }
    public int getTotalRecords() { return reportModel.getRowCount(); }
    public void setAsynQuery(boolean asynQuery) { this.asynQuery = asynQuery; }
    public void setDefaultSelectRow(boolean defaultSelectRow) { this.defaultSelectRow = defaultSelectRow; }
    public void close() { closed = true; }
}
