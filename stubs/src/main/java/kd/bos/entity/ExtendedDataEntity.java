// Stand-in for the host platform: ExtendedDataEntity, written from its callers.
package kd.bos.entity;

public class ExtendedDataEntity {
}
