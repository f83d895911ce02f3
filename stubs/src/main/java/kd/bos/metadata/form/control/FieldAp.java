// Stand-in for the host platform: FieldAp, written from its callers.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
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

    /** The field's editor on the form: a BasedataEdit for a base data field, a TextEdit for a text field. */
    @Override
    public Control buildRuntimeControl() {
        Control c = field instanceof BasedataField ? new BasedataEdit() : field instanceof TextField ? new TextEdit() : null;
        if (c == null) {
            return super.buildRuntimeControl();
        }
        c.setKey(getKey());
        c.getProperties().putAll(createControl());
        return c;
    }
}
