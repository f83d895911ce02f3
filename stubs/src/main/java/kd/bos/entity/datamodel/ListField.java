// Stand-in for the host platform: ListField, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field a list shows: its key (a property path such as "org.name") and the property behind it. */
public class ListField {
    private final String key;
    private String fieldName, entityName;
    private IDataEntityProperty fieldProp, srcFieldProp;
    private ListField controlField;
    private int summary;
    private boolean visible = true;
    public ListField(String key) { this.key = key; this.fieldName = key; }
    public String getKey() { return key; }
    public String getListFieldKey() { return key; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public void setFieldProp(IDataEntityProperty fieldProp) { this.fieldProp = fieldProp; }
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp != null ? srcFieldProp : fieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
    public ListField getControlField() { return controlField; }
    public void setControlField(ListField controlField) { this.controlField = controlField; }
    public int getSummary() { return summary; }
    public void setSummary(int summary) { this.summary = summary; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
