// Stand-in for the host platform: BillList, written from its callers.
package kd.bos.list;

public class BillList {
}
