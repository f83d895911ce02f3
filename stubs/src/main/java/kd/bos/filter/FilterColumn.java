// Stand-in for the host platform: FilterColumn, written from its callers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

/** A column of a filter container: a field and its default values. */
public class FilterColumn extends Control {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();
    private MainEntityType entityType;
    private ILocaleString caption;
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<Object> defaultValues) { this.defaultValues = defaultValues; }
    public void setDefaultValues(Object... defaultValues) { this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues)); }
    public MainEntityType getEntityType() { return entityType; }
    public void setEntityType(MainEntityType entityType) { this.entityType = entityType; }
    public ILocaleString getCaption() { return caption; }
    public void setCaption(ILocaleString caption) { this.caption = caption; }
}
