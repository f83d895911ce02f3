// Stand-in for the host platform: FilterItemInfo, written from its callers.
package kd.bos.entity.report;

public class FilterItemInfo {
}
