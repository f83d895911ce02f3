// Stand-in for the host platform: BeforeItemClickEvent, written from its callers.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
