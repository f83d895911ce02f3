/*
 * Composite key made of an account key, an assist-group map and a combined assist key, with value
 * equality over all three so that equal triples share one entry in a hash map or set.
 */
package kd.fi.gl.acct.param;

import java.util.Map;
import java.util.Objects;

/**
 * @description: 重分类取数主键(KEY)参数
 */
public class AcctReClassAmountKey {
    private String accountKey;
    private Map<String, Object> assgrpKey;
    private String comAssistKey;

    public AcctReClassAmountKey(String accountKey, Map<String, Object> assgrpKey, String comAssistKey) {
        this.accountKey = accountKey;
        this.assgrpKey = assgrpKey;
        this.comAssistKey = comAssistKey;
    }

    @Override
    public String toString() {
        return "AcctReClassAmountKey{" +
                "accountKey='" + accountKey + '\'' +
                ", assgrpKey=" + assgrpKey +
                ", comAssistKey=" + comAssistKey +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        AcctReClassAmountKey that = (AcctReClassAmountKey) o;
        // Map equality compares entries, so two keys built from different map instances with the
        // same contents are equal. Because hashCode also reads the map, changing the map after the
        // key is stored in a hash collection means the key is no longer found.
        return Objects.equals(this.accountKey, that.accountKey)
                && Objects.equals(this.assgrpKey, that.assgrpKey)
                && Objects.equals(this.comAssistKey, that.comAssistKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountKey, assgrpKey, comAssistKey);
    }
}
