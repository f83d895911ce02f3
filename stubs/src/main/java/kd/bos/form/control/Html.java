// Stand-in for the host platform: Html, written from its callers.
package kd.bos.form.control;

public class Html {
}
