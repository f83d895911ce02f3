// Stand-in for the host platform: FilterInfo, written from its callers.
package kd.bos.entity.report;

public class FilterInfo {
}
