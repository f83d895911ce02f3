// Stand-in for the host platform: AbstractReportListDataPlugin, written from its callers.
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
}
