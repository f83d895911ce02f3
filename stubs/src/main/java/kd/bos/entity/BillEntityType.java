// Stand-in for the host platform: BillEntityType, written from its callers.
package kd.bos.entity;

public class BillEntityType {
}
