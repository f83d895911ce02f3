// Stand-in for the host platform: AfterOutputWidgetEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class AfterOutputWidgetEvent {
}
