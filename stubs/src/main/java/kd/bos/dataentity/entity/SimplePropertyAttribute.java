// Stand-in for the host platform: SimplePropertyAttribute, written from its callers.
package kd.bos.dataentity.entity;

public @interface SimplePropertyAttribute {
}
