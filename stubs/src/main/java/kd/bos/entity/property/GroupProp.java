// Stand-in for the host platform: GroupProp, written from its callers.
package kd.bos.entity.property;

public class GroupProp extends ParentBasedataProp {
}
