/*
 * Mutable value holder that links one directly related bill (entity key and ID) to the set of
 * voucher IDs related to it, plus a flag saying whether a direct bill exists. Equality and hashing
 * use all four fields, and any of them may be null.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Objects;
import java.util.Set;

/**
 * 凭证与单据关系-ID
 */
public class VchRelationId {

    /**
     * 直接关联的单据实体标识
     */
    private String entityId;

    /**
     * 直接关联的单据ID
     */
    private Long billId;

    /**
     * 关联的凭证ID列表
     */
    private Set<Long> vchIdSet;

    /**
     * 是否存在直接关联的单据
     */
    private Boolean directRelationBill;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Set<Long> getVchIdSet() {
        return vchIdSet;
    }

    /**
     * Keeps the given set itself rather than a copy, so changing that set later also changes
     * equals and hashCode. Objects already stored in a hash-based collection can then no longer be
     * found there.
     */
    public void setVchIdSet(Set<Long> vchIdSet) {
        this.vchIdSet = vchIdSet;
    }

    public Boolean getDirectRelationBill() {
        return directRelationBill;
    }

    public void setDirectRelationBill(Boolean directRelationBill) {
        this.directRelationBill = directRelationBill;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VchRelationId that = (VchRelationId) o;
        // The voucher IDs are compared as sets, so the same IDs in a different order still count
        // as equal.
        return Objects.equals(entityId, that.entityId) && Objects.equals(billId, that.billId)
                && Objects.equals(vchIdSet, that.vchIdSet) && Objects.equals(directRelationBill,
                that.directRelationBill);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, billId, vchIdSet, directRelationBill);
    }

    @Override
    public String toString() {
        return "VchRelationId{" +
                "entityId='" + entityId + '\'' +
                ", billId=" + billId +
                ", vchIdSet=" + vchIdSet +
                ", directRelationBill=" + directRelationBill +
                '}';
    }
}
