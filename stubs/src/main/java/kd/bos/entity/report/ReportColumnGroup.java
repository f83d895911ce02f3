// Stand-in for the host platform: ReportColumnGroup, written from its callers.
package kd.bos.entity.report;

public class ReportColumnGroup {
}
