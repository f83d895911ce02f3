// Stand-in for the host platform: IReportView, written from its callers.
package kd.bos.report;

public class IReportView {
}
