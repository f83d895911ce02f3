// Stand-in for the host platform: TextField, written from its callers.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    private final String value;
    public TextField(String value) { this.value = value; }
    @Override public Object getValue() { return value; }
}
