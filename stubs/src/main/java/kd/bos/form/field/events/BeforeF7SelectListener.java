// Stand-in for the host platform: BeforeF7SelectListener, written from its callers.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
