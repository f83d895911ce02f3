// Stand-in for the host platform: BeforeOutputWidgetEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;
    public BeforeOutputWidgetEvent(String widgetKey) { this.widgetKey = widgetKey; }
    public String getWidgetKey() { return widgetKey; }
}
