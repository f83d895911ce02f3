/*
 * Value key made of book type, start period, end period and account table ids. The hash is cached
 * when the key is built through the four-argument constructor, and equals compares all four longs.
 */
package kd.fi.gl.acct.context;

/**
 * @description 科目映射上下文的键：账套类型、期间范围、科目表
 */
public class AcctMapContextKey {

    /** bookTypeId 账套类型*/
    private long bookTypeId;

    /** startPeriodId 开始期间*/
    private long startPeriodId;

    /** endPeriodId 结束期间*/
    private long endPeriodId;

    /** accountTableId 科目表*/
    private long accountTableId;

    /**
     * Cached hash. The no-argument constructor leaves it 0, and the setters do not recompute it. A
     * key must therefore get its values through the four-argument constructor before it is used in
     * a hash map, or it may hash differently from an equal key.
     */
    private int hashcode;

    public AcctMapContextKey() {
        hashcode = 0;
    }

    /**
     * The Long arguments are unboxed into long fields, so passing null throws
     * NullPointerException.
     */
    public AcctMapContextKey(Long bookTypeId, Long startPeriodId, Long endPeriodId, Long accountTableId) {
        this.bookTypeId = bookTypeId;
        this.startPeriodId = startPeriodId;
        this.endPeriodId = endPeriodId;
        this.accountTableId = accountTableId;

        hashcode = calcHashCode();
    }

    private int calcHashCode() {
        int result = 1;
        // Each long is folded to an int by XOR of its high and low 32 bits, the same formula
        // Long.hashCode uses, then mixed with the usual multiplier 31.
        result = 31 * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
        result = 31 * result + (int) (startPeriodId ^ (startPeriodId >>> 32));
        result = 31 * result + (int) (endPeriodId ^ (endPeriodId >>> 32));
        result = 31 * result + (int) (accountTableId ^ (accountTableId >>> 32));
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
        if (!(obj instanceof AcctMapContextKey)) {
            return false;
        }
        AcctMapContextKey e = (AcctMapContextKey) obj;
        return e.bookTypeId == this.bookTypeId && e.startPeriodId == this.startPeriodId
                && e.endPeriodId == this.endPeriodId && e.accountTableId == this.accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }
}
