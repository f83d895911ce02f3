/*
 * Loads the rows of one entry collection of an entity into DynamicEntryRow objects, in collection
 * order, so a row's list index equals its position in the entry. The typed getters read one
 * property from the row at a zero-based index, and getEntryPropSet collects the distinct values of
 * one property across all rows.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicEntry {
    private final String key;
    private final Set<PropertyKey> entryColumnKeys;
    private final List<DynamicEntryRow> rowList;

    public DynamicEntry(DynamicObject entity, PropertyKey... props) {
        // props must be non-empty; the first key fixes the entry, and keys that belong to other
        // entries are filtered out of the column set.
        key = props[0].entryKey;
        rowList = new ArrayList<>(12);
        entryColumnKeys = Arrays.stream(props).filter(prop -> prop.entryKey.equals(key)).collect(Collectors.toSet());
        initEntry(entity);
    }

    public DynamicEntry(DynamicObject entity, String entryKey, Set<PropertyKey> props) {
        key = entryKey;
        rowList = new ArrayList<>(12);
        entryColumnKeys = new HashSet<>(8);
        initEntry(entity);
    }

    private void initEntry(DynamicObject entity) {
        entity.getDynamicObjectCollection(key).stream().map(rowDyo -> new DynamicEntryRow(entryColumnKeys,rowDyo, null)).forEach(rowList::add);
    }

    public String getKey() {
        return key;
    }

    public Set<PropertyKey> getEntryColumnKeys() {
        return entryColumnKeys;
    }

    public List<DynamicEntryRow> getRowList() {
        return rowList;
    }

    public String getStringProperty(int seq, PropertyKey property) {
        Object val = getProperty(seq, property);
        return val == null?null:(String) val;
    }

    public DynamicObject getDynamicObjectProperty(int seq, PropertyKey property) {
        Object val = getProperty(seq, property);
        return val == null?null:(DynamicObject) val;
    }
    public Long getLongProperty(int seq, PropertyKey property) {
        Object val = getProperty(seq, property);
        return val == null?null:(Long) val;
    }
    /**
     * An index outside the rows throws IndexOutOfBoundsException; the String, DynamicObject and
     * Long getters cast the value and throw ClassCastException on any other type.
     */
    private Object getProperty(int seq, PropertyKey property) {
        return rowList.get(seq).getProperty(property);
    }
    public Set<Object> getEntryPropSet(PropertyKey prop) {
        return rowList.stream().map(row -> row.getProperty(prop)).collect(Collectors.toSet());
    }
}
