// Stand-in for the host platform: MainEntityType, written from its callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The type of a whole business object (bill, base data ...) with its entries. */
public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and every entry (and sub-entry) type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(all);
        return all;
    }

    /** The fields of this entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /** The application the entity belongs to: the prefix of its number ("gl" for gl_voucher). */
    public String getAppId() {
        String name = getName();
        int i = name == null ? -1 : name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }

    /** The host caches types derived from this one; the stand-in derives them anew each time. */
    public void clearRefEntityTypeVer() {
    }

    public void clearSubEntityTypecache() {
    }
}
