// Stand-in for the host platform: AfterQueryOfExportEvent, written from its callers.
package kd.bos.form.events;

public class AfterQueryOfExportEvent {
}
