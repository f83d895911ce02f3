// Stand-in for the host platform: BillEntityType, written from its callers.
package kd.bos.entity;

/** The type of a bill: a business document numbered by its "billno". */
public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
