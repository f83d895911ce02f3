// Stand-in for the host platform: RowDataEntity, written from its callers.
package kd.bos.entity.datamodel;

public class RowDataEntity {
}
