/*
 * Defines three fixed line-state constants, each wrapping a one-character string code that value()
 * returns. The private constructor prevents any other instances.
 */
package kd.fi.gl.common;

public class LineStateEnum {
	private final String value;

	public static final String NORMAL_VALUE = "0";
	public static final String INQUEUE_VALUE = "1";
	public static final String REQUEUE_VALUE = "2";
	/**
	 * 正常
	 */
	public static final LineStateEnum normal = new LineStateEnum("normal", NORMAL_VALUE);
	/**
	 * 排队中
	 */
	public static final LineStateEnum inqueue = new LineStateEnum("inqueue", INQUEUE_VALUE);
	/**
	 * 重排队
	 */
	public static final LineStateEnum requeue = new LineStateEnum("requeue", REQUEUE_VALUE);

	private LineStateEnum(String name, String lineStateEnum) {
		this.value = lineStateEnum;
	}

	/**
	 * Returns the code, for example "1" for inqueue.
	 */
	public String value() {
		return value;
	}

}
