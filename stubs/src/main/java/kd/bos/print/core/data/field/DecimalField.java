// Stand-in for the host platform: DecimalField, written from its callers.
package kd.bos.print.core.data.field;

public class DecimalField {
}
