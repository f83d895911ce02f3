/*
 * Defines three fixed close-state constants, each holding a one-character string code ("0", "1" or
 * "2"). The private constructor means no other instances can be created.
 */
package kd.fi.gl.common;

public class CloseStateEnum {
	private final String value;

	public static final String UNCLOSE_VALUE = "0";
	public static final String SUCCESS_VALUE = "1";
	public static final String FAIL_VALUE = "2";
	/**
	 * unclose
	 */
	public static final CloseStateEnum unclose = new CloseStateEnum("unclose", UNCLOSE_VALUE);
	/**
	 * success
	 */
	public static final CloseStateEnum success = new CloseStateEnum("success", SUCCESS_VALUE);
	/**
	 * fail
	 */
	public static final CloseStateEnum fail = new CloseStateEnum("fail", FAIL_VALUE);

	private CloseStateEnum(String name, String closeStateEnum) {
		this.value = closeStateEnum;
	}

	/**
	 * Returns the string code, for example "1" for success.
	 */
	public String value() {
		return value;
	}

}
