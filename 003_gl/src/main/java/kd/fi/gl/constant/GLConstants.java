/*
 * Miscellaneous ledger-wide string and numeric constants.
 */
package kd.fi.gl.constant;

public class GLConstants {

	public static final String BOOL_TRUE = "true";

	// 一键调整期间字段
	public static final String ADJUST_PERIOD_KEY = "T";

	// 是否Dap的第一次操作（选择账簿和调汇科目范围）
	public static final String DAP_FIRST_OPERATION = "isFirstOperation";

	public static final int RATIO_SCALE = 15;
	/**
	 * 该字段存储会计期间需要乘的参照因子
	 */
	public static final Long TYPE_PERIOD_L = 100000000L;

	/**
	 * 核算维度关联的所有表用代码时的别名字段
	 */
	public static final int GL_FLEX_ID = 2;

	/**
	 * String form of true as "1", unlike BOOL_TRUE which is the word "true".
	 */
	public static final String TRUE_INT = "1";

}
