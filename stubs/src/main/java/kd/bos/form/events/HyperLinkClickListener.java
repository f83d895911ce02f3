// Stand-in for the host platform: HyperLinkClickListener, written from its callers.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
