// Stand-in for the host platform: ParentBasedataProp, written from its callers.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
