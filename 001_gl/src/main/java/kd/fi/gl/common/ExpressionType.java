/*
 * Enumerates three expression kinds, each bound to a fixed integer code from 0 to 2.
 */
package kd.fi.gl.common;

/**
 * 表达式类型
 */
public enum ExpressionType {

	/**
	 * 公式
	 */
	Formula(0),

	/**
	 * 条件
	 */
	Condition(1),

	/**
	 * 动态文本
	 */
	DynamicText(2);

	private int value;
	private ExpressionType(int value) {
		this.value=value;
	}

	public int getValue() {
		return value;
	}
}
