// Stand-in for the host platform: ReportShowParameter, written from its callers.
package kd.bos.report;

public class ReportShowParameter {
}
