/*
 * Value key made of an org number, a book type number and an optional booked date, for use in
 * hash-based collections. Two keys are equal when both numbers match and the dates are either both
 * null or equal by Date.equals. The hash is computed once in the constructor from the same three
 * values, and there are no setters, so it stays consistent with equals.
 */
package kd.fi.gl.acccurrentfloat.constant;

import java.util.Date;

/**
 * 账簿+日期+主数据
 */
public class AcccurrentBatchKey {
    private String orgNum;
    private String bookTypeNum;
    private Date bookedDate;
    private int hashCode;

    public AcccurrentBatchKey(String orgNum, String bookTypeNum, Date bookedDate) {
        super();
        this.orgNum = orgNum;
        this.bookTypeNum = bookTypeNum;
        this.bookedDate = bookedDate;
        this.hashCode = calcHashCode(orgNum,bookTypeNum,bookedDate);
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if(null != obj && obj instanceof AcccurrentBatchKey) {
            AcccurrentBatchKey key = (AcccurrentBatchKey) obj;
            boolean isEquals = this.orgNum.compareTo(key.orgNum) == 0 && this.bookTypeNum.compareTo(key.bookTypeNum) == 0;
            if(!isEquals) {
                return false;
            }
            if(this.bookedDate == null) {
                return key.bookedDate == null;
            }else {
                return this.bookedDate.equals(key.bookedDate);
            }
        }else {
            return false;
        }
    }

    public String getOrgNum() {
        return orgNum;
    }

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    /**
     * Folds each value with the multiplier 31, a null adding 0, so keys that are equal under
     * equals get equal hashes.
     */
    private int calcHashCode(Object ... params) {
        int result = 1;
        for (Object param : params) {
            result = 31 * result + (param == null ? 0 : param.hashCode());
        }
        return result;
    }

}
