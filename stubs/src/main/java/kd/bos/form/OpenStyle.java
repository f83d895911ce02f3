// Stand-in for the host platform: OpenStyle, written from its callers.
package kd.bos.form;

public class OpenStyle {
}
