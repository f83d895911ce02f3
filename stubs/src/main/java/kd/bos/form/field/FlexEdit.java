// Stand-in for the host platform: FlexEdit, written from its callers.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {
    public void registerBeforeF7SelectListener(BeforeF7SelectListener l) { addBeforeF7SelectListener(l); }
    /** Sets the flex value of a row in the model. */
    public void setFlexModelValue(Object value, int rowIndex) { if (getModel() != null) getModel().setValue(key, value, rowIndex); }
}
