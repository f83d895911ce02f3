/*
 * Key object combining org id, currency id, account number and an assist-group map, for use in
 * hash-based collections. The hash is computed once in the constructor, and equals compares all
 * four parts.
 */
package kd.fi.gl.acct.context;

import java.util.Map;
import java.util.Objects;

/**
 * @description 科目对象
 */
public class AcctKeyObject {

    /** orgId 业务核算组织id*/
    private Long orgId;

    /** currencyId 币别id*/
    private Long currencyId;

    /** acctNumber 科目编码*/
    private String acctNumber;

    /** 辅助组, 辅助项集合 */
    private Map<String, Object> assistGroup;

    /**
     * Cached at construction and never refreshed. Callers must not modify the assistGroup map
     * afterwards, or the cached hash would no longer agree with equals.
     */
    private int hashcode = 0;

    public AcctKeyObject(Long orgId, Long currencyId, String acctNumber,
                         Map<String, Object> assistGroup) {
        this.orgId = orgId;
        this.acctNumber = acctNumber;
        this.currencyId = currencyId;
        this.assistGroup = assistGroup;
        // orgId, currencyId and acctNumber must be non-null, or this call throws
        // NullPointerException. Only assistGroup may be null, and it then contributes 0 to the
        // hash.
        hashcode =  calcHashCode();
    }

    private int calcHashCode() {
        int result = 1;
        result = 31 * result + orgId.hashCode();
        result = 31 * result + currencyId.hashCode();
        result = 31 * result + acctNumber.hashCode();
        result = 31 * result + (assistGroup == null ? 0 : assistGroup.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) { return false;}
        if (!(obj instanceof AcctKeyObject)) {
            return false;
        }
        AcctKeyObject e = (AcctKeyObject) obj;
        // Longs are compared by value through compareTo, so equal ids held in distinct Long
        // objects match. Two null assist groups count as equal.
        return e.orgId.compareTo(this.orgId) == 0 && e.currencyId.compareTo(this.currencyId) == 0
                && e.acctNumber.equals(this.acctNumber)
                && Objects.equals(e.assistGroup, this.assistGroup);
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public Map<String, Object> getAssistGroup() {
        return assistGroup;
    }

    @Override
    public String toString() {
        return "AcctKeyObject{" +
                "orgId=" + orgId +
                ", currencyId=" + currencyId +
                ", acctNumber='" + acctNumber + '\'' +
                ", assistGroup=" + assistGroup +
                '}';
    }
}
