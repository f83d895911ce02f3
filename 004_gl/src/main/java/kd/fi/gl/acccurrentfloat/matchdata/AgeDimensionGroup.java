/*
 * Collects the balances of one account, currency and flex-value combination in two sorted maps,
 * one keyed by business date and one by expiry date. Amounts under the same key are merged, and a
 * formula later asks for the total over an inclusive date range from either map.
 * AgeFormulaBuildMap creates one group per run of sorted rows and calls isDimensionEquals to find
 * where a run ends.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * 科目 + 核算维度值 + 币别 分组，按业务日期/到期日期汇总余额
 */
public class AgeDimensionGroup {
	private final long accountId;
	private final long currencyId;
	private final Map<String, Object> flexToValMap;
	/**
	 * TreeMap ordering lets subMap pick out a date range.
	 */
	private TreeMap<Date, AgeAmountVO> bizAmountMap;
	private TreeMap<Date, AgeAmountVO> expireAmountMap;

	public AgeDimensionGroup(Map<String, Object> flexToValMap, long accountId, long currencyId) {
		this.bizAmountMap = new TreeMap<>();
		this.expireAmountMap = new TreeMap<>();
		this.flexToValMap = flexToValMap;
		this.accountId = accountId;
		this.currencyId = currencyId;
	}

	public AgeDimensionGroup putBizDateAmount(Date date, AgeAmountVO amountVO) {
		// Hours, minutes and seconds are set to zero on the Date passed in, so the caller's object
		// is changed in place.
		date = clearDateHMS(date);
		AgeAmountVO existAmountVO = bizAmountMap.get(date);
		if (existAmountVO == null) {
			// A copy is stored so later merges into this entry do not alter the caller's
			// AgeAmountVO.
			existAmountVO = new AgeAmountVO(amountVO.getAmountBal(), amountVO.getAmountBalFor());
			bizAmountMap.put(date, existAmountVO);
		}
		else {
			existAmountVO.merge(amountVO);
		}
		return this;
	}

	private Date clearDateHMS(Date date) {
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		return date;
	}

	public AgeAmountVO sumUpBizDateRange(Date fromDate, Date endDate) {
		AgeAmountVO sumVO = new AgeAmountVO(BigDecimal.ZERO,BigDecimal.ZERO);
		// Both ends are inclusive: with entries on the 1st, 5th and 10th, a range from the 1st to
		// the 5th sums the first two. TreeMap.subMap throws if fromDate is after endDate.
		bizAmountMap.subMap(fromDate, true ,endDate, true).entrySet()
				.stream().forEach(x -> sumVO.merge(x.getValue()));

		return sumVO;
	}


	public AgeDimensionGroup putExpireDateAmount(Date date, AgeAmountVO amountVO) {
		date = clearDateHMS(date);
		AgeAmountVO existAmountVO = expireAmountMap.get(date);
		if (existAmountVO == null) {
			existAmountVO = new AgeAmountVO(amountVO.getAmountBal(), amountVO.getAmountBalFor());
			expireAmountMap.put(date, existAmountVO);
		}
		else {
			existAmountVO.merge(amountVO);
		}
		return this;
	}

	public AgeAmountVO sumUpExpireDateRange(Date fromDate, Date endDate) {
		AgeAmountVO sumVO = new AgeAmountVO(BigDecimal.ZERO,BigDecimal.ZERO);
		expireAmountMap.subMap(fromDate, true ,endDate, true).entrySet()
				.stream().forEach(x -> sumVO.merge(x.getValue()));

		return sumVO;
	}



	public boolean isDimensionEquals(long accountId, long currencyId, Map<String, Object> flexValueMap) {
		// Flex maps are compared entry by entry with equals, so value objects must implement
		// equals for rows to fall into one group.
		return this.accountId == accountId && this.currencyId == currencyId && flexToValMap.equals(flexValueMap);
	}


	public long getAccountId() {
		return accountId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public Map<String, Object> getFlexToValMap() {
		return flexToValMap;
	}

	public void setBizAmountMap(TreeMap<Date, AgeAmountVO> bizAmountMap) {
		this.bizAmountMap = bizAmountMap;
	}

	public void setExpireAmountMap(TreeMap<Date, AgeAmountVO> expireAmountMap) {
		this.expireAmountMap = expireAmountMap;
	}
}
