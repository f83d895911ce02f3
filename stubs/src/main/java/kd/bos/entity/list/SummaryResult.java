// Stand-in for the host platform: SummaryResult, written from its callers.
package kd.bos.entity.list;

public class SummaryResult {
}
