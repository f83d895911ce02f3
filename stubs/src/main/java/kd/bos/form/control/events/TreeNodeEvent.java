// Stand-in for the host platform: TreeNodeEvent, written from its callers.
package kd.bos.form.control.events;

public class TreeNodeEvent {
}
