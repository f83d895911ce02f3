/*
 * Holds a local-currency balance and an original-currency balance that are summed in place.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.math.BigDecimal;

/**
 * 本币/原币的余额分拣
 */
public class AgeAmountVO {
	private BigDecimal amountBal;
	private BigDecimal amountBalFor;

	public AgeAmountVO(BigDecimal amountBal, BigDecimal amountBalFor) {
		this.amountBal = amountBal;
		this.amountBalFor = amountBalFor;
	}

	public void merge(AgeAmountVO amountVO) {
		merge(amountVO.amountBal, amountVO.amountBalFor);
	}

	/**
	 * Replaces both fields with new BigDecimal sums; neither the arguments nor the fields may be
	 * null, since BigDecimal.add would throw.
	 */
	public void merge(BigDecimal amountBal, BigDecimal amountBalFor) {
		this.amountBal = this.amountBal.add(amountBal);
		this.amountBalFor = this.amountBalFor.add(amountBalFor);
	}


	public BigDecimal getAmountBal() {
		return amountBal;
	}

	public void setAmountBal(BigDecimal amountBal) {
		this.amountBal = amountBal;
	}

	public BigDecimal getAmountBalFor() {
		return amountBalFor;
	}

	public void setAmountBalFor(BigDecimal amountBalFor) {
		this.amountBalFor = amountBalFor;
	}
}
