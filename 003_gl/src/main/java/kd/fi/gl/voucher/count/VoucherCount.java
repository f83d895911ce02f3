/*
 * Holds one combination of organization, book type, period, booked date, bill status, check flag,
 * post flag and source type, used as a grouping key when vouchers are tallied. Value equality and
 * hashing cover all eight fields, so VoucherCountHelper.queryVoucherForCount can use instances as
 * HashMap keys and fold vouchers with the same dimensions into one entry.
 */
package kd.fi.gl.voucher.count;

import java.util.Date;

/**
 * @Description 凭证统计数据对象
 */
public class VoucherCount {
	/**
	 * Filled from the forgid, fbooktypeid and fperiodid columns by
	 * VoucherCountHelper.queryVoucherForCount.
	 */
	private Long org;
	private Long booktype;
	private Long period;
	private Date bookedDate;
	// 单据状态
	private String billSatus;
	// 是否复核
	private String isCheck;
	// 是否过账
	private String isPost;
	// 来源类型
	private String sourceType;

	/**
	 * Arguments go straight into the fields with no checks, so any of them may be null; the order
	 * matches the column order VoucherCountUpgradeEngine writes to T_GL_VOUCHERCOUNT.
	 */
	public VoucherCount(Long org, Long booktype, Long period, Date bookedDate, String billSatus, String isCheck, String isPost, String sourceType) {
		this.org = org;
		this.booktype = booktype;
		this.period = period;
		this.bookedDate = bookedDate;
		this.billSatus = billSatus;
		this.isCheck = isCheck;
		this.isPost = isPost;
		this.sourceType = sourceType;
	}

	public Long getOrg() {
		return org;
	}

	/**
	 * Every setter changes a field that feeds hashCode and equals, so an instance already stored
	 * as a HashMap key must not be modified, or its entry can no longer be found.
	 */
	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getBooktype() {
		return booktype;
	}

	public void setBooktype(Long booktype) {
		this.booktype = booktype;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Date getBookedDate() {
		return bookedDate;
	}

	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}

	public String getBillSatus() {
		return billSatus;
	}

	public void setBillSatus(String billSatus) {
		this.billSatus = billSatus;
	}

	public String getIsCheck() {
		return isCheck;
	}

	public void setIsCheck(String isCheck) {
		this.isCheck = isCheck;
	}

	public String getIsPost() {
		return isPost;
	}

	public void setIsPost(String isPost) {
		this.isPost = isPost;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public int hashCode() {
		// Each field is folded in with the usual multiply-by-31 step and a null field counts as 0;
		// the fields and their order match what equals compares, so equal objects always produce
		// equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((org == null) ? 0 : org.hashCode());
		result = prime * result + ((booktype == null) ? 0 : booktype.hashCode());
		result = prime * result + ((period == null) ? 0 : period.hashCode());
		result = prime * result + ((bookedDate == null) ? 0 : bookedDate.hashCode());
		result = prime * result + ((billSatus == null) ? 0 : billSatus.hashCode());
		result = prime * result + ((isCheck == null) ? 0 : isCheck.hashCode());
		result = prime * result + ((isPost == null) ? 0 : isPost.hashCode());
		result = prime * result + ((sourceType == null) ? 0 : sourceType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class must match, so an instance of a subclass never equals a VoucherCount,
		// even with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		VoucherCount other = (VoucherCount) obj;
		if (org == null) {
			if (other.getOrg() != null) {
				return false;
			}
		} else if (org.compareTo(other.getOrg()) != 0) {
			return false;
		}

		if (booktype == null) {
			if (other.getBooktype() != null) {
				return false;
			}
		} else if (booktype.compareTo(other.getBooktype()) != 0) {
			return false;
		}

		if (period == null) {
			if (other.getPeriod() != null) {
				return false;
			}
		} else if (period.compareTo(other.getPeriod()) != 0) {
			return false;
		}

		// Dates are compared with Date.equals, so both must be the same millisecond instant.
		if (bookedDate == null) {
			if (other.getBookedDate() != null) {
				return false;
			}
		} else if (!bookedDate.equals(other.getBookedDate())) {
			return false;
		}

		if (billSatus == null) {
			if (other.getBillSatus() != null) {
				return false;
			}
		} else if (!billSatus.equals(other.getBillSatus())) {
			return false;
		}

		if (isCheck == null) {
			if (other.getIsCheck() != null) {
				return false;
			}
		} else if (!isCheck.equals(other.getIsCheck())) {
			return false;
		}

		if (isPost == null) {
			if (other.getIsPost() != null) {
				return false;
			}
		} else if (!isPost.equals(other.getIsPost())) {
			return false;
		}

		if (sourceType == null) {
			if (other.getSourceType() != null) {
				return false;
			}
		} else if (!sourceType.equals(other.getSourceType())) {
			return false;
		}

		return true;

	}

	@Override
	public String toString() {
		// Text fields are quoted and ids are not; null values print as the word null.
		return "VoucherCount{" + "org=" + org + ", booktype=" + booktype + ", period=" + period + ", bookedDate=" + bookedDate + ", billSatus='" + billSatus
				+ '\'' + ", isCheck='" + isCheck + '\'' + ", isPost='" + isPost + '\'' + ", sourceType='" + sourceType + '\'' + '}';
	}
}
