// Stand-in for the host platform: AfterOutputGridEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class AfterOutputGridEvent {
}
