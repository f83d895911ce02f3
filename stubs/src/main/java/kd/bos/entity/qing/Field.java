// Stand-in for the host platform: Field, written from its callers.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** A column of the data handed to the BI client. */
public class Field implements java.io.Serializable {
    private String key, entity;
    private LocaleString name;
    private int fieldType;
    private boolean hide;
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public int getFieldType() { return fieldType; }
    public void setFieldType(int fieldType) { this.fieldType = fieldType; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
}
