// Stand-in for the host platform: BuildTreeListFilterEvent, written from its callers.
package kd.bos.list.events;

public class BuildTreeListFilterEvent {
}
