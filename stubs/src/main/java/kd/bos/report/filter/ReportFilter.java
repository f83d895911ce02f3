// Stand-in for the host platform: ReportFilter, written from its callers.
package kd.bos.report.filter;

public class ReportFilter {
}
