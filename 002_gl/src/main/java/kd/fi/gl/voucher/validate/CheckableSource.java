/*
 * Mutable holder for one source bill. Entity and id are fixed at creation; bill number, status,
 * cashier and the journal flag are set afterwards. Only entity, id and bill number have getters.
 */
package kd.fi.gl.voucher.validate;

/**
 * 凭证来源单据（可勾稽）：单据实体、id、编号、状态、出纳（或修改人）、是否已有日记账
 */
public class CheckableSource {

    private final String entityId;
    private final Long id;
    private String billNo;
    private String status;
    private Long cashierId;
    private boolean hasJournal;

    private CheckableSource(String entityId, Long id) {
        this.entityId = entityId;
        this.id = id;
    }

    /**
     * Boxes the primitive id, so the stored id is never null.
     */
    public static CheckableSource create(String entityId, long id) {
        return new CheckableSource(entityId, id);
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCashierId(Long cashierId) {
        this.cashierId = cashierId;
    }

    public void setHasJournal(boolean hasJournal) {
        this.hasJournal = hasJournal;
    }
}
