// Stand-in for the host platform: EntryGridBindDataEvent, written from its callers.
package kd.bos.form.control.events;

public class EntryGridBindDataEvent {
}
