// Stand-in for the host platform: Tab, written from its callers.
package kd.bos.form.container;

public class Tab {
}
