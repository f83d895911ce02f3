// Stand-in for the host platform: ReportFormPlugin, written from its callers.
package kd.bos.report.plugin;

public class ReportFormPlugin {
}
