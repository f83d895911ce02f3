// Stand-in for the host platform: ListColumn, written from its callers.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** A column of a bill list: the field it shows. */
public class ListColumn extends Control implements IListColumn {
    private String listFieldKey, fieldKey, entityName;
    private LocaleString caption = new LocaleString();
    private int visible = 11;
    private IDataEntityProperty srcFieldProp;
    private final Map<String, Object> userConfigColumnSettings = new HashMap<>();
    @Override public String getListFieldKey() { return listFieldKey != null ? listFieldKey : fieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public String getFieldKey() { return fieldKey != null ? fieldKey : listFieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public LocaleString getCaption() { return caption; }
    @Override public void setCaption(ILocaleString caption) { this.caption = caption instanceof LocaleString ? (LocaleString) caption : new LocaleString(caption == null ? null : caption.getLocaleValue()); }
    @Override public void setVisible(int visible) { this.visible = visible; }
    public int getVisible() { return visible; }
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
    @Override public Map<String, Object> getUserConfigColumnSettings() { return userConfigColumnSettings; }
}
