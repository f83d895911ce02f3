/*
 * Tests whether a report currency option string is the base-currency or all-currency value.
 */
package kd.fi.gl.enums.basedata;

public enum CurrencyReportEnum {
	/**本位币*/
	BaseCurrency("basecurrency"),
	/**所有币*/
	AllCurrency("allcurrency");
	
	private final String value;

	private CurrencyReportEnum(String value) {
		this.value = value;
	}
	
	public static boolean baseCurrency(String baseCurrency){
		// Exact, case-sensitive match; null returns false.
		return BaseCurrency.value.equals(baseCurrency);
	}
	
	public static boolean allCurrency(String allCurrency){
		return AllCurrency.value.equals(allCurrency);
	}
	
}
