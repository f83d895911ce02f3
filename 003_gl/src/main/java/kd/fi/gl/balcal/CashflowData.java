package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Per-key cash flow balance snapshot: the period amount and the year-to-date amount.
 */
public class CashflowData extends Data {
	private BigDecimal amount;
	private BigDecimal yearAmount;

	public CashflowData(long id) {
		super(id);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getYearAmount() {
		return yearAmount;
	}

	public void setYearAmount(BigDecimal yearAmount) {
		this.yearAmount = yearAmount;
	}
}
