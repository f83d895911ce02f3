/*
 * Extends Log with a cash-flow amount. add, subtract, negate and isZero each combine it with the
 * parent's fields.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * <p>
 * 现金流日志
 * </p>
 *
 */
public class CashflowLog extends Log {
	private BigDecimal amount = BigDecimal.ZERO;			//金额

	@Override
	public void add(Log log) {
		// When the argument is not a CashflowLog, nothing changes, not even the parent fields.
		if (log instanceof CashflowLog) {
			super.add(log);
			CashflowLog data = (CashflowLog) log;
			this.amount = this.amount.add(data.amount);
		}
	}

	@Override
	public void subtract(Log log) {
		// Unlike add, the parent part is subtracted for any Log type.
		super.subtract(log);
		if (log instanceof CashflowLog) {
			CashflowLog data = (CashflowLog) log;
			this.amount = this.amount.subtract(data.amount);
		}
	}

	@Override
	public void negate() {
		super.negate();
		this.amount = amount.negate();
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	@Override
	public boolean isZero() {
		// A numeric comparison, so a zero of any scale counts as zero.
		return super.isZero() && BigDecimal.ZERO.compareTo(amount) == 0;
	}

	@Override
	public String toString() {
		return "amount:" + amount + "," + super.toString();
	}

}
