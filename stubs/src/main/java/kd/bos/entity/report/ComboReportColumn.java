// Stand-in for the host platform: ComboReportColumn, written from its callers.
package kd.bos.entity.report;

public class ComboReportColumn {
}
