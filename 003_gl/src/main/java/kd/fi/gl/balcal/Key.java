package kd.fi.gl.balcal;

/**
 * Common part of a balance / cash flow summary key: currency and assist group. Subclasses add their
 * own dimensions and list all key values, in the order of the calculator's key fields.
 */
public abstract class Key {
    private long currencyId;
    private long assgrpId;

    public Key(long currencyId, long assgrpId) {
        this.currencyId = currencyId;
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public abstract Long[] getKeyValues();

    @Override
    public int hashCode() {
        int result = 31 + (int) (currencyId ^ currencyId >>> 32);
        return 31 * result + (int) (assgrpId ^ assgrpId >>> 32);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Key)) {
            return false;
        }
        Key other = (Key) obj;
        return currencyId == other.currencyId && assgrpId == other.assgrpId;
    }

    @Override
    public String toString() {
        return "currencyId:" + currencyId + ",assgrpId:" + assgrpId;
    }
}
