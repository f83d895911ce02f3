// Stand-in for the host platform: ReportColumn, written from its callers.
package kd.bos.entity.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A leaf column of a report list: the field it shows and how. */
public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private String fieldType, entityId, displayProp, currencyField, measureUnitField, refBasedataProp;
    private boolean freeze, hyperlink;
    private transient DynamicProperty fieldProperty;

    /** A base-data column of the entity. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType("basedata");
        c.setEntityId(entityId);
        return c;
    }
    /** A column showing one property of a base-data column. */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataProp, String displayProp) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType("basedataprop");
        c.setRefBasedataProp(refBasedataProp);
        c.setDisplayProp(displayProp);
        return c;
    }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public void setCurrencyField(String currencyField) { this.currencyField = currencyField; }
    public String getCurrencyField() { return currencyField; }
    public void setMeasureUnitField(String measureUnitField) { this.measureUnitField = measureUnitField; }
    public void setRefBasedataProp(String refBasedataProp) { this.refBasedataProp = refBasedataProp; }
    public String getRefBasedataProp() { return refBasedataProp; }
    public void setFreeze(boolean freeze) { this.freeze = freeze; }
    public boolean isFreeze() { return freeze; }
    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }
    public boolean isHyperlink() { return hyperlink; }
    public DynamicProperty getFieldProperty() { return fieldProperty; }
    public void setFieldProperty(DynamicProperty fieldProperty) { this.fieldProperty = fieldProperty; }
}
