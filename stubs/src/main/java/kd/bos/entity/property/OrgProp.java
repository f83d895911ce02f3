// Stand-in for the host platform: OrgProp, written from its callers.
package kd.bos.entity.property;

public class OrgProp {
}
