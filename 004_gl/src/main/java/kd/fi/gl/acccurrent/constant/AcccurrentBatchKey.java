/*
 * Hash key that groups formulas by org number, book type number and booked date. The hash is
 * computed once in the constructor. equals compares the two numbers with compareTo, so both must
 * be non-null, and a null booked date equals only another null date.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Date;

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
		this.hashCode = calcHashCode(orgNum, bookTypeNum, bookedDate);
	}

	@Override
	public int hashCode() {

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj != null && obj instanceof AcccurrentBatchKey) {

			AcccurrentBatchKey key = (AcccurrentBatchKey) obj;

			boolean isEquals = this.orgNum.compareTo(key.orgNum) == 0 && this.bookTypeNum.compareTo(key.bookTypeNum) == 0;
			
			if(!isEquals) {
				return false;
			}

			if (this.bookedDate == null) {
				return key.bookedDate == null;
			}

			return this.bookedDate.equals(key.bookedDate);
		}

		return false;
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
	 * Folds the values with a multiplier of 31, counting null as 0.
	 */
	private int calcHashCode(Object... params) {
		int result = 1;
		for (Object param : params) {
			result = 31 * result + (param == null ? 0 : param.hashCode());
		}
		return result;
	}
}
