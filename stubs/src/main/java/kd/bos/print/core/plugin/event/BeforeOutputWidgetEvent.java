// Stand-in for the host platform: BeforeOutputWidgetEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
}
