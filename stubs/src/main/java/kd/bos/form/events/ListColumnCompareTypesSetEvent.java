// Stand-in for the host platform: ListColumnCompareTypesSetEvent, written from its callers.
package kd.bos.form.events;

public class ListColumnCompareTypesSetEvent {
}
