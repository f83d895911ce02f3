// Stand-in for the host platform: HyperLinkClickEvent, written from its callers.
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
