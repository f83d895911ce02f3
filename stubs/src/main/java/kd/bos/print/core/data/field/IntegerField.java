// Stand-in for the host platform: IntegerField, written from its callers.
package kd.bos.print.core.data.field;

public class IntegerField {
}
