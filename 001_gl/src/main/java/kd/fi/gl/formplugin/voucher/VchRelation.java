/*
 * Adds creator, bill number and voucher number to the relation ID fields; equality and hashing
 * cover the inherited fields and these three.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Objects;

/**
 * 凭证与单据关系对象
 */
public class VchRelation extends VchRelationId {

    /**
     * 创建者ID
     */
    private Long creatorId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 凭证号
     */
    private String vchBillNo;

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getVchBillNo() {
        return vchBillNo;
    }

    public void setVchBillNo(String vchBillNo) {
        this.vchBillNo = vchBillNo;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals compares exact classes, so a VchRelation never equals a plain
        // VchRelationId, even though instanceof alone would let one through.
        if (this == o) {return true;}
        if (!(o instanceof VchRelation)) {return false;}
        if (!super.equals(o)) {return false;}
        VchRelation that = (VchRelation) o;
        return Objects.equals(getCreatorId(), that.getCreatorId()) && Objects.equals(getBillNo(), that.getBillNo())
                && Objects.equals(getVchBillNo(), that.getVchBillNo());
    }

    @Override
    public int hashCode() {
        // Includes the parent hash, so two objects equal under the rule above also get equal hash
        // codes.
        return Objects.hash(super.hashCode(), getCreatorId(), getBillNo(), getVchBillNo());
    }

    @Override
    public String toString() {
        // Prints only the three fields declared here; the inherited ID fields are left out.
        return "VchRelation{" +
                "creatorId=" + creatorId +
                ", billNo='" + billNo + '\'' +
                ", vchBillNo='" + vchBillNo + '\'' +
                '}';
    }
}
