// Stand-in for the host platform: IReportCache, written from its callers.
package kd.bos.entity.report;

public class IReportCache {
}
