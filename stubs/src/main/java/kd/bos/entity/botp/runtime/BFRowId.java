// Stand-in for the host platform: BFRowId, written from its callers.
package kd.bos.entity.botp.runtime;

/** A row in the business-flow link tracker: the bill's main table and the bill id. */
public class BFRowId {
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
