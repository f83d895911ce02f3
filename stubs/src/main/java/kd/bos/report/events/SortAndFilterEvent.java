// Stand-in for the host platform: SortAndFilterEvent, written from its callers.
package kd.bos.report.events;

public class SortAndFilterEvent {
}
