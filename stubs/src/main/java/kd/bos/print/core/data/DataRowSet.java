// Stand-in for the host platform: DataRowSet, written from its callers.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

/** A row of print data: fields by key; a missing one reads as a NullField. */
public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();
    public Field getField(String key) { Field f = fields.get(key); return f == null ? new NullField() : f; }
    public CollectionField getCollectionField(String key) { Field f = fields.get(key); return f instanceof CollectionField ? (CollectionField) f : null; }
    public void put(String key, Field field) { fields.put(key, field == null ? new NullField() : field); }
    public void add(String key, Field field) { put(key, field); }
    public Map<String, Field> getFields() { return fields; }
}
