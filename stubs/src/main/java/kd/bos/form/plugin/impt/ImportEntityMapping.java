// Stand-in for the host platform: ImportEntityMapping, written from its callers.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * Where an import sheet's columns go: a column named "field" or "field.prop" (a base data field
 * found by prop) maps to the entity's field; "entry.field..." maps into the entry's mapping; more
 * columns of one field (flex dimensions) are kept by index with their remaining path.
 */
public class ImportEntityMapping {
    /** One field's column. */
    public static class ColInfo {
        private final int index;
        private final String displayName, basedataProp;
        private final IDataEntityProperty property;
        private final Map<Integer, String[]> flexColIndex = new LinkedHashMap<>();
        public ColInfo(int index, String displayName, IDataEntityProperty property, String basedataProp) { this.index = index; this.displayName = displayName; this.property = property; this.basedataProp = basedataProp; }
        public int getIndex() { return index; }
        public String getDisplayName() { return displayName; }
        public IDataEntityProperty getProperty() { return property; }
        public String getBasedataProp() { return basedataProp; }
        public boolean isMustInput() { return false; }
        public Map<Integer, String[]> getFlexColIndex() { return flexColIndex; }
    }
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();
    public Map<String, ColInfo> getCols() { return cols; }
    public Map<String, ImportEntityMapping> getEntries() { return entries; }

    public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> nameRow, Map<Integer, String> titleRow) {
        ImportEntityMapping m = new ImportEntityMapping();
        for (Map.Entry<Integer, String> e : nameRow.entrySet()) {
            String[] path = e.getValue().split("\\.");
            Map<String, EntityType> entities = entityType.getAllEntities();
            if (path.length > 1 && entities.containsKey(path[0]) && !path[0].equals(entityType.getName())) {
                m.entries.computeIfAbsent(path[0], k -> new ImportEntityMapping())
                        .add(entities.get(path[0]), e.getKey(), java.util.Arrays.copyOfRange(path, 1, path.length), titleRow.get(e.getKey()));
            } else {
                m.add(entityType, e.getKey(), path, titleRow.get(e.getKey()));
            }
        }
        return m;
    }
    private void add(EntityType type, int index, String[] path, String title) {
        ColInfo c = cols.get(path[0]);
        if (c != null) { c.flexColIndex.put(index, java.util.Arrays.copyOfRange(path, 1, path.length)); return; }
        IDataEntityProperty p = type == null ? null : type.findProperty(path[0]);
        if (p != null) cols.put(path[0], new ColInfo(index, title, p, path.length > 1 ? path[1] : null));
    }
}
