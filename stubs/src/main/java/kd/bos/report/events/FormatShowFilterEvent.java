// Stand-in for the host platform: FormatShowFilterEvent, written from its callers.
package kd.bos.report.events;

public class FormatShowFilterEvent {
}
