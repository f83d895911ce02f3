// Stand-in for the host platform: ReportBatchQueryInfo, written from its callers.
package kd.bos.entity.report;

public class ReportBatchQueryInfo {
}
