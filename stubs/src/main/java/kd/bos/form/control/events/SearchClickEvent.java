// Stand-in for the host platform: SearchClickEvent, written from its callers.
package kd.bos.form.control.events;

public class SearchClickEvent {
}
