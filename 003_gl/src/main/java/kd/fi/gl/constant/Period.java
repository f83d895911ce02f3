package kd.fi.gl.constant;

/**
 * 会计期间
 */
public class Period extends GLField {
	/**
	 * 实体名称
	 */
	public static final String ENTITY = "bd_period";

	/**
	 * 会计期间自然属性
	 */
	public static final String PERIODTYPE = "periodtype";

	/**
	 * 开始日期
	 */
	public static final String BEGINDATE = "begindate";

	/**
	 * 结束日期
	 */
	public static final String ENDDATE = "enddate";

	/**
	 * 是否调整期
	 */
	public static final String IS_ADJUST = "isadjustperiod";

	/**
	 * 期间编码
	 */
	public static final String PERIOD_NUMBER = "periodnumber";

}
