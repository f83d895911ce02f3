// Stand-in for the host platform: BillStatusProp, written from its callers.
package kd.bos.entity.property;

public class BillStatusProp {
}
