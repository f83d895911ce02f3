// Stand-in for the host platform: AfterLoadDataEvent, written from its callers.
package kd.bos.print.core.plugin.event;

public class AfterLoadDataEvent {
}
