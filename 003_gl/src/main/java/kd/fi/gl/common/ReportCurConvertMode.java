package kd.fi.gl.common;

/**
 * 报表币别类型
 *
 * */
public class ReportCurConvertMode {
	/** 原币 */
	public static final String ORIGINAL = "1";
	/** 基准币 */
	public static final String BASE = "2";
	/** 三币别转换显示 */
	public static final String ZERO = "3";
}
