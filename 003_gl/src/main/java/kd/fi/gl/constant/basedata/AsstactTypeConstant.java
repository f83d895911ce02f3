/*
 * Holds PropertyKey constants for three properties of the bd_asstacttype entity and returns that
 * entity name from getEntityKey.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AsstactTypeConstant extends BaseDataConstant{

	public static final String Entity = "bd_asstacttype";

	public static final PropertyKey Entity_ValueType = new PropertyKey(Entity, "valuetype");

	public static final PropertyKey Entity_AssistantType = new PropertyKey(Entity, "assistanttype");

	/**
	 * The base data type key points at the stored field valuesource, not at a field named after
	 * the constant.
	 */
	public static final PropertyKey Entity_BaseDataType = new PropertyKey(Entity, "valuesource");

	@Override
	public String getEntityKey() {
		return Entity;
	}
}
