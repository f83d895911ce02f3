/*
 * Identifies a balance by account table, account, measure unit and a list of comassist ids, on top
 * of Key, which receives currency and assgrp. getKeyValues flattens these into a Long array in a
 * fixed order. hashCode and equals chain to Key first and then add this class's dimensions, so the
 * key can be used in hash-based collections.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

public class BalanceKey extends Key {
    private long accountId;
    private long accountTableId;
    private long measureunitId;
    /**
     * Protected so BalanceLogKey can fill the list after construction; the constructor keeps the
     * caller's list itself, not a copy.
     */
    protected List<Long> comassist;

    public BalanceKey(long accountTableId, long accountId, long currencyId, long assgrpId,
                      long measureunitId, List<Long> comassist) {
        super(currencyId, assgrpId);
        this.accountId = accountId;
        this.accountTableId = accountTableId;
        this.measureunitId = measureunitId;
        this.comassist = comassist;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public long getAccountTableId() {
        return this.accountTableId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }


    @Override
    public Long[] getKeyValues() {
        // The order is account, account table, currency, assgrp, measure unit, then the comassist
        // ids; it differs from the constructor's parameter order, where account table comes first.
        // With two comassist values the array has 7 entries.
        List<Long> value = new ArrayList<>(10);
        value.add(this.accountId);
        value.add(this.accountTableId);
        value.add(this.getCurrencyId());
        value.add(this.getAssgrpId());
        value.add(this.measureunitId);
        value.addAll(this.comassist);
        return value.toArray(new Long[0]);
    }


    /**
     * comassist is left out of the hash; equal keys still hash alike because equals demands equal
     * comassist, but keys differing only in comassist share a hash.
     */
    public int hashCode() {
        int prime = 31;
        int result = super.hashCode();
        result = 31 * result + (int) (this.accountId ^ this.accountId >>> 32);
        result = 31 * result + (int) (this.accountTableId ^ this.accountTableId >>> 32);
        result = 31 * result + (int) (this.measureunitId ^ this.measureunitId >>> 32);
        return result;
    }


    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        BalanceKey other = (BalanceKey) obj;
        if (this.accountId != other.accountId) {
            return false;
        }
        if (this.accountTableId != other.accountTableId) {
            return false;
        }
        // Lists are compared by size and then by their toString text, so element order matters:
        // [1, 2] and [2, 1] are different keys.
        if (other.comassist.size() != this.comassist.size() ||
                !other.comassist.toString().equals(this.comassist.toString())) {
            return false;
        }
        if (this.measureunitId != other.measureunitId) {
            return false;
        }
        return true;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder("accountTableId:");
        sb.append(this.accountTableId).
                append(",accountId:").append(this.accountId)
                .append(",measureunitId:").append(this.measureunitId).append(",");
        // Labels are 1-based, e.g. comassist [5, 9] prints comassist1:5,comassist2:9, before Key's
        // own text.
        for (int i = 1; i <= this.comassist.size(); i++) {
            sb.append("comassist" + i + ":" + this.comassist.get(i - 1) + ",");
        }
        sb.append(super.toString());
        return sb.toString();
    }

}
