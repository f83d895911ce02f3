// Stand-in for the host platform: ReportTree, written from its callers.
package kd.bos.report;

public class ReportTree {
}
