// Stand-in for the host platform: BeforeLoadDataEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class BeforeLoadDataEvent {
}
