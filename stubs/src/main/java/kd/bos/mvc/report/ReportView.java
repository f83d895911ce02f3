// Stand-in for the host platform: ReportView, written from its callers.
package kd.bos.mvc.report;

public class ReportView {
}
