// Stand-in for the host platform: ReportViewPluginProxy, written from its callers.
package kd.bos.report.plugin;

public class ReportViewPluginProxy {
}
