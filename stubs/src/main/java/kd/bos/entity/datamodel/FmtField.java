// Stand-in for the host platform: FmtField, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A number field of a list and the field holding its currency (or unit), for formatting. */
public class FmtField {
    private final IDataEntityProperty fieldProp;
    private final String fieldKey, controlPropName;
    private String controlFieldKey;
    public FmtField(IDataEntityProperty fieldProp, String fieldKey, String controlPropName) { this.fieldProp = fieldProp; this.fieldKey = fieldKey; this.controlPropName = controlPropName; this.controlFieldKey = controlPropName; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public String getFieldKey() { return fieldKey; }
    public String getControlPropName() { return controlPropName; }
    public String getControlFieldKey() { return controlFieldKey; }
    public void setControlFieldKey(String controlFieldKey) { this.controlFieldKey = controlFieldKey; }
}
