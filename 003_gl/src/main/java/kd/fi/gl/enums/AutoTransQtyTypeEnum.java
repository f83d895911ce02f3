/*
 * Codes how automatic transfer derives a quantity, from -1 (noneValue) to 4 (report), with parsing
 * from text.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 自动结转数量类型
 */
public enum AutoTransQtyTypeEnum {
	
	noneValue(-1),
	fixValue(0),
	formula(1),
	account(2),
	excel(3),
	report(4);
	
	private final int value;
	
	private AutoTransQtyTypeEnum(int _value) {
		value = _value;
	}
	
	/**
	 * Needs non-blank text, then uses declaration order: formula, account, excel and report count
	 * as set; fixValue and noneValue do not.
	 */
	public boolean haveSet(String _value){
		return !StringUtils.isEmpty(_value) && this.compareTo(fixValue) > 0;
	}
	
	public static AutoTransQtyTypeEnum valueOfHash(String _value){
		if(StringUtils.isEmpty(_value))
			return noneValue;
		// Only codes 0 to 3 are mapped; anything else, including 4, gives noneValue.
		switch(Integer.parseInt(_value)){
			case 0: return fixValue;
			case 1: return formula;
			case 2: return account;
			case 3: return excel;
			default : return noneValue;
		}
	}
	
	public boolean valueEquals(AutoTransQtyTypeEnum obj){
		if(obj == null)
			return false;
		return this.value == obj.value;
	}
}
