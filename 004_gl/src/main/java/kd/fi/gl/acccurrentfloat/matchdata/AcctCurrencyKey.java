/*
 * Hash-map key pairing an account id with a currency id, compared by value; AgeFormulaBuildMap
 * uses a null currency id for base currency, which forms its own key apart from any real id.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.Objects;

public class AcctCurrencyKey {

	private long accountId;
	private Long currencyId;



	public AcctCurrencyKey(long accountId, Long currencyId) {
		this.accountId = accountId;
		this.currencyId = currencyId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AcctCurrencyKey))
			return false;
		AcctCurrencyKey that = (AcctCurrencyKey) o;
		return accountId == that.accountId && Objects.equals(currencyId, that.currencyId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, currencyId);
	}
}
