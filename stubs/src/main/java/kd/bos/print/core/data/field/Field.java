// Stand-in for the host platform: Field, written from its callers.
package kd.bos.print.core.data.field;

/** A value of a print data row. */
public abstract class Field {
    public abstract Object getValue();
    @Override public String toString() { return String.valueOf(getValue()); }
}
