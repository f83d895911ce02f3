/*
 * Mutable holder pairing an account number with an amount and an assist-group map; the
 * two-argument constructor leaves amount null until setAmount is called.
 */
package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DetailAcctParam {
    private String acctNumber;
    private BigDecimal amount;
    private Map<String, Object> assistGroup;

    public DetailAcctParam() {}

    public DetailAcctParam(String acctNumber, Map<String, Object> assistGroup) {
        this.acctNumber = acctNumber;
        this.assistGroup = assistGroup;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    /**
     * Writes acctNumber, the same field that getAcctNumber reads.
     */
    public void setAcctId(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Map<String, Object> getAssistGroup() {
        // Creates the map on first access, so this never returns null, and entries put into the
        // returned map stay on the object.
        if (null == assistGroup) {
            assistGroup = new HashMap<>(16);
        }
        return assistGroup;
    }

    public void setAssistGroup(Map<String, Object> assistGroup) {
        this.assistGroup = assistGroup;
    }
}
