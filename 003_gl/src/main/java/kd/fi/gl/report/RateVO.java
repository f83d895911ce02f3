/*
 * Holds one exchange rate: the local currency id, the rate value, and whether the rate is quoted
 * directly or indirectly. It exposes these through getters only.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;

import kd.fi.bd.rate.RateType;

/**
 * 币种汇率信息
 *
 */
public class RateVO {
	//本位币
	private long currencyLocalId;
	//汇率类型
	private final RateType rateType;
	//汇率值
	private final BigDecimal rateValue;
	
	/**
	 * isDirect true maps to DIRECT_RATE, false to INDIRECT_RATE.
	 */
	public RateVO(long currencyLocalId, boolean isDirect, BigDecimal rateValue) {
		this.currencyLocalId = currencyLocalId;
		this.rateType = isDirect?RateType.DIRECT_RATE:RateType.INDIRECT_RATE;
		this.rateValue = rateValue;
	}
	
	
	public long getCurrencyLocalId() {
		return currencyLocalId;
	}

	public RateType getRateType() {
		return rateType;
	}

	public BigDecimal getRateValue() {
		return rateValue;
	}
	
	@Override
	public String toString() {
		return "RateVO{" + "currencyLocalId=" + currencyLocalId + ", rateType=" + rateType + ", rateValue=" + rateValue + '}';
	}
}
