// Stand-in for the host platform: FilterField, written from its callers.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** A field a filter names, resolved on the entity. */
public class FilterField {
    private final String fieldName;
    private final IDataEntityProperty fieldProp;
    private FilterField(String fieldName, IDataEntityProperty fieldProp) { this.fieldName = fieldName; this.fieldProp = fieldProp; }
    /** The field of the entity, or null when the entity has no such field. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        IDataEntityProperty p = entityType == null ? null : entityType.findProperty(fieldName);
        return p == null ? null : new FilterField(fieldName, p);
    }
    public String getFieldName() { return fieldName; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public IDataEntityProperty getSrcFieldProp() { return fieldProp; }
}
