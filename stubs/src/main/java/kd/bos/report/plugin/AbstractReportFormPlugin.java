// Stand-in for the host platform: AbstractReportFormPlugin, written from its callers.
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
