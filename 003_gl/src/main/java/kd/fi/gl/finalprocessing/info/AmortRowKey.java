/*
 * Map key for amortization rows, made of an account id, an assist group id and a map from assist
 * index to assist id, with value-based equality.
 */
package kd.fi.gl.finalprocessing.info;

import java.io.Serializable;
import java.util.Map;

public class AmortRowKey implements Serializable {

    private final Long accountId;

    private final Long assgrpId;

    private final Map<Integer, Long> comAssistIdMap;

    /**
     * The hash is computed once in the constructor, so none of the three parts may be null and the
     * assist map must not change afterwards, or lookups will miss.
     */
    private int hashcode = 0;

    public AmortRowKey(Long accountId, Long assgrpId, Map<Integer, Long> comAssistIdMap) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.comAssistIdMap = comAssistIdMap;
        hashcode = calcHashCode();
    }

    private int calcHashCode() {
        int result = 1;
        result = 31 * result + accountId.hashCode();
        result = 31 * result + assgrpId.hashCode();
        result = 31 * result + comAssistIdMap.hashCode();
        return result;
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof AmortRowKey)) {
            return false;
        }
        AmortRowKey e = (AmortRowKey) obj;
        // Ids are compared by value and assist maps with Map.equals, so maps with the same entries
        // match whatever their implementation.
        return e.accountId.compareTo(accountId) == 0 && e.assgrpId.compareTo(assgrpId) == 0
                && e.comAssistIdMap.equals(comAssistIdMap);
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public Map<Integer, Long> getComAssistIdMap() {return comAssistIdMap;}

}
