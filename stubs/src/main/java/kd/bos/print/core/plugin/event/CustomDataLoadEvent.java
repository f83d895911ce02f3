// Stand-in for the host platform: CustomDataLoadEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class CustomDataLoadEvent {
}
