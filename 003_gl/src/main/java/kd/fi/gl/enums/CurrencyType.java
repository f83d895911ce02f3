package kd.fi.gl.enums;

/**
 * No codes are attached; each constant is identified only by its name.
 */
public enum CurrencyType {
	/**
	 * 原币
	 */
	Origin,
	/**
	 * 本位币
	 */
	Local,
	/**
	 * 报告币
	 */
	Rpt,
	/**
	 * 数量
	 */
	Qty
}
