// Stand-in for the host platform: Style, written from its callers.
package kd.bos.metadata.form;

public class Style {
}
