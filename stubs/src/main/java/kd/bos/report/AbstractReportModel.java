// Stand-in for the host platform: AbstractReportModel, written from its callers.
package kd.bos.report;

public class AbstractReportModel {
}
