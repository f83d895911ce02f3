// Stand-in for the host platform: ReportList, written from its callers.
package kd.bos.report;

public class ReportList {
}
