// Stand-in for the host platform: FlexPanelAp, written from its callers.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** A panel holding controls; its settings list theirs as "items". */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp item : items) {
            list.add(item.createControl());
        }
        m.put("items", list);
        return m;
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = new Container();
        c.setKey(getKey());
        for (ControlAp item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return c;
    }
}
