// Stand-in for the host platform: ReportCacheManager, written from its callers.
package kd.bos.entity.report;

public class ReportCacheManager {
}
