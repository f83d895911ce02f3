// Stand-in for the host platform: AbstractReportTreeDataPlugin, written from its callers.
package kd.bos.entity.report;

public class AbstractReportTreeDataPlugin {
}
