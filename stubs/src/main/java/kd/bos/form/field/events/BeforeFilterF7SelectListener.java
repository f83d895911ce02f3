// Stand-in for the host platform: BeforeFilterF7SelectListener, written from its callers.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
