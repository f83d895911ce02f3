// Stand-in for the host platform: IReportListModel, written from its callers.
package kd.bos.entity.report;

public class IReportListModel {
}
