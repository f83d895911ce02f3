/*
 * Numbers the detail, follow-level and specific-level display modes 1 to 3.
 */
package kd.fi.gl.enums;

import java.io.Serializable;

public enum AssistShowType implements Serializable {
	
	Detail(1),
	FollowLevel(2),
	SpecificLevel(3);

	private int value;
	
	private AssistShowType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Linear search over the values; any number outside 1 to 3 throws IllegalArgumentException
	 * naming that number.
	 */
	public static AssistShowType valueOf(int value) {
		for(AssistShowType type : values()) {
			if (type.value == value)
				return type;
		}
		throw new IllegalArgumentException("unknown AssistShowType with value:" + value);
	}
}
