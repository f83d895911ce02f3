// Stand-in for the host platform: EndExportEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class EndExportEvent {
}
