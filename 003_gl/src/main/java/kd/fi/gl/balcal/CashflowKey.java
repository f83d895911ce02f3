/*
 * Holds the grouping identity of a cash-flow summary row. It adds the item id and an ordered list
 * of comassist ids to the currency and assgrp held by Key. Equality compares the comassist lists
 * by their string form, so order matters. The hash covers only the parent fields and the item id.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     现金流汇总主键：现金流项目、币别、核算维度及通用辅助维度
 * </p>
 *
 */
public class CashflowKey extends Key {
    private long cfItemId;
    /**
     * Stored as the list passed in, with no copy made.
     */
    protected List<Long> comassist;

    public CashflowKey(long cfItemId, long currencyId, long assgrpId, List<Long> comassist) {
        super(currencyId, assgrpId);
        this.cfItemId = cfItemId;
        this.comassist = comassist;
    }

    public long getCfItemId(){
        return this.cfItemId;
    }

    @Override
    public Long[] getKeyValues() {
        // Values follow the same order as CashflowCalculator.getKeyFields lists its columns: item,
        // currency, assgrp, then each comassist id.
        List<Long> value = new ArrayList<>(10);
        value.add(cfItemId);
        value.add(getCurrencyId());
        value.add(getAssgrpId());
        value.addAll(comassist);
        return value.toArray(new Long[0]);
    }

    @Override
    public int hashCode() {
        // Folds the long into an int in the usual way. Keys that differ only in comassist share a
        // hash and are told apart by equals.
        int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (cfItemId ^ (cfItemId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CashflowKey other = (CashflowKey) obj;
        // Compares the lists' toString output, so [1, 2] and [2, 1] are unequal.
        if (other.comassist.size() != this.comassist.size()||!other.comassist.toString().equals(this.comassist.toString()))
            return false;
        return cfItemId == ((CashflowKey) obj).cfItemId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("cfItemId:");
        sb.append(cfItemId).append(",");
        for (int i=1;i<=comassist.size();++i){
            sb.append("comassist"+i+":").append(comassist.get(i-1)).append(",");
        }
        sb.append(super.toString());
        return sb.toString();
    }

}
