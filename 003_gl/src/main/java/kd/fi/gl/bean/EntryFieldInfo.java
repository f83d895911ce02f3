package kd.fi.gl.bean;

import kd.bos.algo.DataType;

/**
 * 凭证分录字段: one voucher entry field taken from the metadata: property name, name from the voucher
 * root ("entries." + name), table column alias, data set type, and whether it refers to base data.
 */
public class EntryFieldInfo {
	private String name;
	private String fullName;
	private String alias;
	private DataType dataType;
	private boolean baseData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public boolean isBaseData() {
		return baseData;
	}

	public void setBaseData(boolean baseData) {
		this.baseData = baseData;
	}
}
