// Stand-in for the host platform: KeyValue, written from its callers.
package kd.bos.entity.datamodel;

/** A caption of an exported column: its key, its caption (or a nested KeyValue) and extra settings. */
public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public KeyValue(String key, Object value) { this.key = key; this.value = value; }
    public KeyValue(String key, Object value, Object[] extend) { this(key, value); this.extend = extend; }
}
