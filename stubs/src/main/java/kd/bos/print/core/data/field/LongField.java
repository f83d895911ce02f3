// Stand-in for the host platform: LongField, written from its callers.
package kd.bos.print.core.data.field;

public class LongField {
}
