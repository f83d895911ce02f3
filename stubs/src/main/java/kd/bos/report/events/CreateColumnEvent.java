// Stand-in for the host platform: CreateColumnEvent, written from its callers.
package kd.bos.report.events;

public class CreateColumnEvent {
}
