// Stand-in for the host platform: TreeReportListEvent, written from its callers.
package kd.bos.report.events;

public class TreeReportListEvent {
}
