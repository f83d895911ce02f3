// Stand-in for the host platform: AbstractReportColumn, written from its callers.
package kd.bos.entity.report;

public class AbstractReportColumn {
}
