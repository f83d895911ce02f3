// Stand-in for the host platform: ReportQueryParam, written from its callers.
package kd.bos.entity.report;

public class ReportQueryParam {
}
