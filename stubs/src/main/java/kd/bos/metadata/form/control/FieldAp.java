// Stand-in for the host platform: FieldAp, written from its callers.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The control showing a field; fireUpdEvt makes a change of its value reach the server at once. */
public class FieldAp extends ControlAp {
    private Field field;
    private boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.createEditor());
        }
        if (fireUpdEvt) {
            m.put("fireUpdEvt", true);
        }
        return m;
    }
}
