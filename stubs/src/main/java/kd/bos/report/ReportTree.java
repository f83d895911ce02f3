// Stand-in for the host platform: ReportTree, written from its callers.
package kd.bos.report;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.report.ReportListModel;

public class ReportTree extends TreeView {
    private final ReportListModel reportModel = new ReportListModel();
    public ReportListModel getReportModel() { return reportModel; }
}
