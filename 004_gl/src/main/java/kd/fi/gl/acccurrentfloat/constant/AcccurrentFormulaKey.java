/*
 * Acts as a hash key built from an account id, a currency id and, when the three-argument
 * constructor is used, an assgrp id. It overrides equals and hashCode so that keys with the same
 * ids match in hash-based collections.
 */
package kd.fi.gl.acccurrentfloat.constant;

public class AcccurrentFormulaKey {
    private Long accountId;
    private Long assgrpId;
    private Long currencyId;
    private boolean isMatchAssgrp;
    /**
     * The hash is computed once in the constructor. No setters exist, so the cached value stays in
     * step with the fields.
     */
    private int hashCode;

    public AcccurrentFormulaKey(Long accountId, Long currencyId) {
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.isMatchAssgrp = false;
        this.hashCode = calcHashCode(accountId, currencyId);
    }

    public AcccurrentFormulaKey(Long accountId, Long assgrpId, Long currencyId) {
        this.assgrpId = assgrpId;
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.isMatchAssgrp = true;
        this.hashCode = calcHashCode(accountId, assgrpId, currencyId);
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Whether assgrpId takes part is decided by this instance's isMatchAssgrp, not by the
        // other key's.
        if (obj != null && obj instanceof AcccurrentFormulaKey) {
            AcccurrentFormulaKey key = (AcccurrentFormulaKey) obj;
            if (isMatchAssgrp) {
                return accountId.compareTo(key.accountId) == 0 && assgrpId.compareTo(key.assgrpId) == 0 && currencyId.compareTo(key.currencyId) == 0;
            } else {
                return accountId.compareTo(key.accountId) == 0 && currencyId.compareTo(key.currencyId) == 0;
            }
        }
        return false;
    }

    private int calcHashCode(Object... params) {
        int result = 1;
        for (Object param : params) {
            // This uses the usual 31-multiplier fold. For ids (1, 2), where Long.hashCode of a
            // small positive value is the value, the result is 31*(31*1+1)+2 = 994.
            result = 31 * result + param.hashCode();
        }
        return result;
    }
}
