// Stand-in for the host platform: NullField, written from its callers.
package kd.bos.print.core.data.field;

public class NullField extends Field {
    @Override public Object getValue() { return null; }
}
