// Stand-in for the host platform: Border, written from its callers.
package kd.bos.metadata.form;

public class Border {
}
