// Stand-in for the host platform: SplitContainer, written from its callers.
package kd.bos.form.control;

public class SplitContainer {
}
