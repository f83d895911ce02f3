// Stand-in for the host platform: ReportRowSet, written from its callers.
package kd.bos.entity.report;

public class ReportRowSet {
}
