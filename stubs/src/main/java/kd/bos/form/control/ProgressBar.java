// Stand-in for the host platform: ProgressBar, written from its callers.
package kd.bos.form.control;

public class ProgressBar {
}
