// Stand-in for the host platform: RegisterPropertyArgs, written from its callers.
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.entity.EntityType;

public class RegisterPropertyArgs {
    private final EntityType entityType;
    private final List<String> selectFields;
    private final List<String> properties;
    public RegisterPropertyArgs(EntityType entityType, List<String> selectFields, List<String> properties) { this.entityType = entityType; this.selectFields = selectFields; this.properties = properties; }
    public EntityType getEntityType() { return entityType; }
    public List<String> getSelectFields() { return selectFields; }
    public List<String> getProperties() { return properties; }
}
