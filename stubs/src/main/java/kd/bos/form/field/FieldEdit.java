// Stand-in for the host platform: FieldEdit, written from its callers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The editor of a field: its key is the field's name in the model. */
public class FieldEdit extends Control {
    private boolean mustInput;
    private ILocaleString caption;
    public String getFieldKey() { return key; }
    public IDataEntityProperty getProperty() { return getModel() == null ? null : getModel().getProperty(key); }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public boolean isMustInput() { return mustInput; }
    public void setCaption(ILocaleString caption) { this.caption = caption; }
    public ILocaleString getCaption() { return caption; }
}
