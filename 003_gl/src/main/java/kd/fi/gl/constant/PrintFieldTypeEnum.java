/*
 * Enumerates the print field kinds string, date and amount, each carrying a lowercase key that
 * getValue returns.
 */
package kd.fi.gl.constant;

/**
 * 打印字段类型枚举
 */
public enum PrintFieldTypeEnum {
	STRING("string"),	//字符型
	DATE("date"),		//日期型
	AMOUNT("amount");	//金额型
	
	private final String value;
	
	private PrintFieldTypeEnum(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
}
