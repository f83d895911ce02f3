// Stand-in for the host platform: EntityType, written from its callers.
package kd.bos.entity;

public class EntityType {
}
