// Stand-in for the host platform: Variant, written from its callers.
package com.kingdee.bos.ctrl.common.variant;

/** A value of any kind, as the print controls pass it. */
public class Variant {
    private final Object value;
    public Variant(Object value) { this.value = value; }
    public Object getValue() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
