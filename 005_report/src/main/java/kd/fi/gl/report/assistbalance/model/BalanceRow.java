/*
 * Pairs one balance key with its amount row. merge adds another row's amounts into this row's
 * amount object, and filterNoDisplay decides from two report flags whether the row is shown.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

public class BalanceRow implements Serializable {
	private AssistBalanceKey balanceKey;
	private AssistBalanceAmountRow amount;
	public BalanceRow(AssistBalanceKey balanceKey, AssistBalanceAmountRow amount) {
		this.balanceKey = balanceKey;
		this.amount = amount;
	}

	/**
	 * Adds into this row's own amount object, so every holder of that object sees the change.
	 */
	public void merge(BalanceRow balanceRow, boolean isSkipOriginCurrency) {
		this.amount.merge(balanceRow.amount, isSkipOriginCurrency);
	}

	/**
	 * Returns true when the row should be shown. With both flags set, it is shown if
	 * getVentryCount is above zero or the balance is non-zero. With only isNoZeroBalance, it is
	 * shown if the balance is non-zero. With only isZeroAmtNoDisplay, it is shown if
	 * getVentryCount is above zero.
	 */
	public boolean filterNoDisplay(boolean isNoZeroBalance, boolean isZeroAmtNoDisplay) {
		boolean isNeedShow = false;
		if(isNoZeroBalance && isZeroAmtNoDisplay) {
			isNeedShow = (amount.getVentryCount() > 0) || amount.isBalanceNotEqZero();
		} else {
			if(isNoZeroBalance) {
				isNeedShow = amount.isBalanceNotEqZero();
			}
			if(isZeroAmtNoDisplay) {
				isNeedShow = (amount.getVentryCount() > 0);
			}
		}
		return isNeedShow;
	}

	public AssistBalanceKey getBalanceKey() {
		return balanceKey;
	}

	public void setBalanceKey(AssistBalanceKey balanceKey) {
		this.balanceKey = balanceKey;
	}

	public AssistBalanceAmountRow getAmount() {
		return amount;
	}

	public void setAmount(AssistBalanceAmountRow amount) {
		this.amount = amount;
	}
}
