// Stand-in for the host platform: BeforeOutputGridEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class BeforeOutputGridEvent {
}
