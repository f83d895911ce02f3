// Stand-in for the host platform: Border, written from its callers.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The four sides of a control's border, each like "1px_solid_#FC8555". */
public class Border {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("top", top);
        m.put("right", right);
        m.put("bottom", bottom);
        m.put("left", left);
        return m;
    }
}
