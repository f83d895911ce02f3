// Stand-in for the host platform: Field, written from its callers.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

/** The design metadata of a field: id, key and whether input is required. */
public abstract class Field {
    private String id;
    private String key;
    private boolean mustInput;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field as the client reads it. */
    public Map<String, Object> createEditor() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        m.put("type", getClass().getSimpleName());
        m.put("mustInput", mustInput);
        return m;
    }
}
