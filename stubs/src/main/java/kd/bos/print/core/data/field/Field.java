// Stand-in for the host platform: Field, written from its callers.
package kd.bos.print.core.data.field;

public class Field {
}
