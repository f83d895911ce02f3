/*
 * Holds three compare-type identifiers used for period-based filtering, and a check that tells
 * whether a compare type is one of them.
 */
package kd.fi.gl.common;

/**
 * 自定义对比类型
 */
public class CustomCompare {
	/**
	 * 本期
	 */
	public static final String CURPERIOD="865760366578131968";

	/**
	 * 上期
	 */
	public static final String PREVPERIOD="865760791251411968";

	/**
	 * 下期
	 */
	public static final String NEXTPERIOD="865760640340354048";

	private CustomCompare() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 是否为自定义对比类型
	 */
	public static boolean isCustomCompare(String compareType) {
		boolean isCustom = false;
		// Matching uses exact string equality; a null compareType makes the string switch throw
		// NullPointerException.
		switch (compareType) {
		case CURPERIOD:
		case PREVPERIOD:
		case NEXTPERIOD:
			isCustom = true;
			break;
		default:
			break;
		}
		return isCustom;
	}

}
