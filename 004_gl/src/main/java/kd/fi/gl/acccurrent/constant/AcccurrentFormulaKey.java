/*
 * Hash key for an account and currency, optionally narrowed by an assist group id. The hash is
 * cached at construction over the two or three ids used. Every id passed in must be non-null,
 * because calcHashCode calls hashCode on each one. equals follows the receiving key's mode:
 * without an assist group it compares only account and currency.
 */
package kd.fi.gl.acccurrent.constant;

public class AcccurrentFormulaKey {
	private Long accountId;
	private Long assgrpId;
	private Long currencyId;
	private boolean isMatchAssgrp;
	private int hashCode;
	
	public AcccurrentFormulaKey(Long accountId,Long currencyId) {
		this.accountId = accountId;
		this.currencyId = currencyId;
		this.isMatchAssgrp=false;
		this.hashCode=calcHashCode(this.accountId,this.currencyId);
	}
	
	public AcccurrentFormulaKey(Long accountId,Long assgrpId,Long currencyId) {
		this.assgrpId = assgrpId;
		this.accountId = accountId;
		this.currencyId = currencyId;
		this.isMatchAssgrp=true;
		this.hashCode=calcHashCode(this.accountId,this.assgrpId,this.currencyId);
	}

	public Long getCurrencyId() {
		return currencyId;
	}
	
	

	@Override
	public int hashCode() {

		return hashCode;
	}

	

	@Override
	public boolean equals(Object obj) {

		if(obj!=null&&obj instanceof AcccurrentFormulaKey) {
			AcccurrentFormulaKey key = (AcccurrentFormulaKey)obj;
			if(this.isMatchAssgrp) {
				return this.accountId.compareTo(key.accountId)==0 && this.assgrpId.compareTo(key.assgrpId)==0 && this.currencyId.compareTo(key.currencyId)==0;
			}
			else {
				return this.accountId.compareTo(key.accountId)==0 && this.currencyId.compareTo(key.currencyId)==0;
			}
		}
		
		return false;
	}

	private int calcHashCode(Object... params) {
		int result = 1;
		for (Object param : params) {
			result = 31 * result + param.hashCode();
		}
		return result;
	}
}
