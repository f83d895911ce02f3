/*
 * Holds the three switches that decide which entry fields stop separating merged entries:
 * description, debit/credit direction and price. Each flag starts false, and EntryMergeKey and
 * EntryMergeValue read them while building merge keys and finishing the merged totals.
 */
package kd.fi.gl.finalprocess.merge;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 分录合并是否选项
 */
public class EntryMergeOption implements Serializable {
    private static final long serialVersionUID = -2379854277809415826L;

    /**
     * 是否【摘要值相同则合并】
     */
    private boolean descriptionMerge = false;

    /**
     * 是否【方向相反则合并】
     */
    private boolean dcMerge = false;

    /**
     * 是否【单价相同则合并，均为0则合并】
     */
    private boolean priceMerge = false;


    @SimplePropertyAttribute
    public boolean isDescriptionMerge() {
        return descriptionMerge;
    }

    public void setDescriptionMerge(boolean descriptionMerge) {
        this.descriptionMerge = descriptionMerge;
    }

    @SimplePropertyAttribute
    public boolean isDcMerge() {
        return dcMerge;
    }

    public void setDcMerge(boolean dcMerge) {
        this.dcMerge = dcMerge;
    }

    @SimplePropertyAttribute
    public boolean isPriceMerge() {
        return priceMerge;
    }

    public void setPriceMerge(boolean priceMerge) {
        this.priceMerge = priceMerge;
    }
}
