// Stand-in for the host platform: ReportListModel, written from its callers.
package kd.bos.mvc.report;

public class ReportListModel {
}
