/*
 * Accumulates debit and credit movements in For, Local and Qty variants on top of Log, whose own
 * state is combined through super calls. add, subtract and negate change this object in place.
 * isZero reports whether Log's part and all six amounts are zero.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

public class BalanceLog extends Log {
	/**
	 * All six amounts start at zero, so add and subtract work on a fresh instance without null
	 * checks; passing null to a setter would void that.
	 */
	private BigDecimal debitFor = BigDecimal.ZERO;
	private BigDecimal debitLocal = BigDecimal.ZERO;
	private BigDecimal creditFor = BigDecimal.ZERO;
	private BigDecimal creditLocal = BigDecimal.ZERO;
	private BigDecimal debitQty = BigDecimal.ZERO;
	private BigDecimal creditQty = BigDecimal.ZERO;

	@Override
	public void add(Log log) {
		// Only BalanceLog arguments are merged; for any other Log type nothing happens, not even
		// Log's own add, whereas subtract below applies Log's part for every argument.
		if (log instanceof BalanceLog) {
			super.add(log);
			BalanceLog data = (BalanceLog) log;
			this.debitFor = this.debitFor.add(data.debitFor);
			this.debitLocal = this.debitLocal.add(data.debitLocal);
			this.creditFor = this.creditFor.add(data.creditFor);
			this.creditLocal = this.creditLocal.add(data.creditLocal);
			this.debitQty = this.debitQty.add(data.debitQty);
			this.creditQty = this.creditQty.add(data.creditQty);
		}
	}

	@Override
	public void subtract(Log log) {
		// Log's part is subtracted for any Log, then the six amounts only when the argument is a
		// BalanceLog.
		super.subtract(log);
		if (log instanceof BalanceLog) {
			BalanceLog data = (BalanceLog) log;
			this.debitFor = this.debitFor.subtract(data.debitFor);
			this.debitLocal = this.debitLocal.subtract(data.debitLocal);
			this.creditFor = this.creditFor.subtract(data.creditFor);
			this.creditLocal = this.creditLocal.subtract(data.creditLocal);
			this.debitQty = this.debitQty.subtract(data.debitQty);
			this.creditQty = this.creditQty.subtract(data.creditQty);
		}

	}

	@Override
	public void negate() {
		// Log's part is negated first, then each amount flips sign, e.g. a debitFor of 100 becomes
		// -100.
		super.negate();
		this.debitFor = this.debitFor.negate();
		this.debitLocal = this.debitLocal.negate();
		this.creditFor = this.creditFor.negate();
		this.creditLocal = this.creditLocal.negate();
		this.debitQty = this.debitQty.negate();
		this.creditQty = this.creditQty.negate();

	}

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
	}

	public BigDecimal getDebitQty() {
		return debitQty;
	}

	public void setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
	}

	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public void setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
	}

	@Override
	public boolean isZero() {
		// compareTo is used instead of equals so that zero at any scale counts as zero: 0.00
		// passes here, although BigDecimal.ZERO.equals(0.00) is false.
		return super.isZero() && BigDecimal.ZERO.compareTo(this.debitFor) == 0
						&& BigDecimal.ZERO.compareTo(this.debitLocal) == 0
						&& BigDecimal.ZERO.compareTo(this.debitQty) == 0
						&& BigDecimal.ZERO.compareTo(this.creditFor) == 0
						&& BigDecimal.ZERO.compareTo(this.creditLocal) == 0
						&& BigDecimal.ZERO.compareTo(this.creditQty) == 0;
	}


	public String toString() {
		return "debitFor:" + debitFor + ",creditFor:" + this.creditFor + ",debitLocal:" + this.debitLocal +
						",creditLocal:" + this.creditLocal
						+ ",debitQty:" + this.debitQty + ",creditQty:" + this.creditQty + "," + super.toString();
	}

}
