/*
 * Maps the stored assist-value type codes "1", "2", "3" to constants, with static checks for
 * whether a raw code is one specific type.
 */
package kd.fi.gl.enums.basedata;

public enum AssistValueType {
	none("-1"), baseData("1"), assistData("2"), manualTxt("3");
	
	private final String value;

	private AssistValueType(String value) {
		this.value = value;
	}
	
	public static AssistValueType getTypeEnum(String type){
		// Any code other than "1", "2" or "3" gives none; a null type fails, since a string switch
		// dereferences it.
		switch(type){
		case "1":
			return baseData;
		case "2":
			return assistData;
		case "3":
			return manualTxt;
		default :
			return none;
		}
	}
	
	public static boolean isManualTxt(String type){
		// Compares from the constant's side, so a null type returns false.
		return manualTxt.value.equals(type);
	}
	
	public static boolean isBaseData(String type){
		return baseData.value.equals(type);
	}
	
	public static boolean isAssistData(String type){
		return assistData.value.equals(type);
	}
}
