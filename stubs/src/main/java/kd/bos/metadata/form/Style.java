// Stand-in for the host platform: Style, written from its callers.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The style of a control: its border. */
public class Style {
    private Border border;

    public void setBorder(Border border) {
        this.border = border;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (border != null) {
            m.put("border", border.toMap());
        }
        return m;
    }
}
