// Stand-in for the host platform: ListRowClickEvent, written from its callers.
package kd.bos.list.events;

public class ListRowClickEvent {
}
