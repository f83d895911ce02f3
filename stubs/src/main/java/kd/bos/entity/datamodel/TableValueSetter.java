// Stand-in for the host platform: TableValueSetter, written from its callers.
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
