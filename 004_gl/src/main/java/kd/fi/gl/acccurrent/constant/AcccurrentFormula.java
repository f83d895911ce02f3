/*
 * Holds one aging formula parsed from a map entry whose key names the formula and whose value is a
 * positional list indexed by AcccurrentParamField. The constructor reads the account text,
 * currency, optional expire date, aging-day range and three flags. Only the currency and the
 * account-to-assist map can be changed afterwards, through their setters.
 */
package kd.fi.gl.acccurrent.constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class AcccurrentFormula {

	private String key;

	private String acctAssistListStr;

	private String currencyNumber;

	private Date expireDate;
	private int agingDayFrom;
	private int agingDayTo;
	private boolean isCaculatebyExpireDate;
	// 是否排除未到期 1-是，其他-否
	private boolean isUnDue;
	private boolean isLocalCurrency;

	private Map<Long, Map<String, Set<Object>>> acctToAssistMap;

	private static final String IS_UNDUE = "1";
	private static final String CACULATE_BY_EXPIREDATE = "1";
	private static final String IS_LOCALCURRENCY = "-1";

	public AcccurrentFormula(Entry<String, Object> entry) throws ParseException {

		key = entry.getKey();

		@SuppressWarnings("unchecked")
		List<Object> paramFields = (List<Object>) entry.getValue();
		// The account text is kept raw. getAcctToAssistMap reads a map that must first be supplied
		// through setAcctToAssistMap.
		acctAssistListStr = (String) paramFields.get(AcccurrentParamField.IDX_ACCT);

		currencyNumber = (String) paramFields.get(AcccurrentParamField.IDX_CURRENCY);

		Object expireObj = paramFields.get(AcccurrentParamField.IDX_EXPIRE_DATE);
		// A blank expire date leaves expireDate null. A non-blank one must match yyyy-MM-dd, or
		// the ParseException propagates to the caller.
		if (!StringUtils.isBlank(expireObj)) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			expireDate = simpleDateFormat.parse((String) expireObj);
		}

		// Both bounds must be integer strings. A blank or non-numeric value throws
		// NumberFormatException rather than ParseException.
		agingDayFrom = Integer.parseInt((String) paramFields.get(AcccurrentParamField.IDX_AGING_DAY_FROM));
		agingDayTo = Integer.parseInt((String) paramFields.get(AcccurrentParamField.IDX_AGING_DAY_TO));

		// Each flag is true only for the exact string "1"; any other value, including null, gives
		// false.
		isCaculatebyExpireDate = CACULATE_BY_EXPIREDATE.equals(paramFields.get(AcccurrentParamField.IDX_IS_CACULATEBY_EXPIREDATE));
		isUnDue = IS_UNDUE.equals(paramFields.get(AcccurrentParamField.IDX_IS_UNDUE));
		// Index 10 is read only when the list has more than 10 entries, so shorter lists keep
		// isLocalCurrency false, and only the value "-1" sets it.
		if (paramFields.size() > 10) {
			isLocalCurrency = IS_LOCALCURRENCY.equals(paramFields.get(AcccurrentParamField.IDX_IS_LOCALCURRENCY));
		}

	}

	public String getKey() {
		return key;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public int getAgingDayFrom() {
		return agingDayFrom;
	}

	public int getAgingDayTo() {
		return agingDayTo;
	}

	public boolean isCaculatebyExpireDate() {
		return isCaculatebyExpireDate;
	}

	public boolean isUnDue() {
		return isUnDue;
	}

	public void setCurrencyNumber(String currencyNum) {
		this.currencyNumber = currencyNum;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public String getAcctAssistListStr() {
		return acctAssistListStr;
	}

	public Map<String, Set<Object>> getAcctToAssistMap(Long accountId) {
		return this.acctToAssistMap.get(accountId);
	}

	public void setAcctToAssistMap(Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
		this.acctToAssistMap = acctToAssistMap;
	}

	public boolean isLocalCurrency() {
		return isLocalCurrency;
	}
}
