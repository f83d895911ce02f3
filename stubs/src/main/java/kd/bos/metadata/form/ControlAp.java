// Stand-in for the host platform: ControlAp, written from its callers.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The design metadata of a control: createControl gives the settings the client reads (a map), and
 * buildRuntimeControl the control object of a form.
 */
public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String foreColor;
    private String backColor;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The settings made, by name (only those set). */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        put(m, "id", id == null ? key : id);
        put(m, "key", key);
        put(m, "name", name == null ? null : name.getLocaleValue());
        put(m, "foreColor", foreColor);
        put(m, "backColor", backColor);
        put(m, "style", style == null ? null : style.toMap());
        return m;
    }

    protected static void put(Map<String, Object> m, String name, Object value) {
        if (value != null) {
            m.put(name, value);
        }
    }

    public Control buildRuntimeControl() {
        Control c = new Control(key);
        c.getProperties().putAll(createControl());
        return c;
    }
}
