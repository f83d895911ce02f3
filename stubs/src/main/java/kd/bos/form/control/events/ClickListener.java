// Stand-in for the host platform: ClickListener, written from its callers.
package kd.bos.form.control.events;

public interface ClickListener {
}
