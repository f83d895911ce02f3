// Stand-in for the host platform: ReportColumn, written from its callers.
package kd.bos.entity.report;

public class ReportColumn {
}
