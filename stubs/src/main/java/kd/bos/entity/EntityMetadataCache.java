// Stand-in for the host platform: EntityMetadataCache, written from its callers.
package kd.bos.entity;

public class EntityMetadataCache {
}
