// Stand-in for the host platform: MessageBoxClosedEvent, written from its callers.
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
