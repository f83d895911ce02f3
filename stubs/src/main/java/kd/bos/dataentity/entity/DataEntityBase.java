// Stand-in for the host platform: DataEntityBase, written from its callers.
package kd.bos.dataentity.entity;

public class DataEntityBase {
}
