/*
 * Holds the full set of voucher field names read from metadata: plain head fields, head
 * multi-basedata fields and per-entry field infos. Each list starts empty, so getters return a
 * non-null list until a setter stores null. Setters keep the given list itself rather than a copy.
 */
package kd.fi.gl.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 从元数据获取的全量字段
 *
 */
public class GlVoucherField {
	/**凭证主表字段*/
	private List<String> allHeadFields = new ArrayList<>();
	/**凭证多基础资料*/
	private List<String> allHeadBaseDateFields = new ArrayList<>();
	
	/**凭证分录字段*/
	private List<EntryFieldInfo> allEntryFieldInfos = new ArrayList<>();

	public List<String> getAllHeadFields() {
		return allHeadFields;
	}

	public void setAllHeadFields(List<String> allHeadFields) {
		this.allHeadFields = allHeadFields;
	}

	public List<String> getAllHeadBaseDateFields() {
		return allHeadBaseDateFields;
	}

	public void setAllHeadBaseDateFields(List<String> allHeadBaseDateFields) {
		this.allHeadBaseDateFields = allHeadBaseDateFields;
	}

	public List<EntryFieldInfo> getAllEntryFieldInfos() {
		return allEntryFieldInfos;
	}

	public void setAllEntryFieldInfos(List<EntryFieldInfo> allEntryFieldInfos) {
		this.allEntryFieldInfos = allEntryFieldInfos;
	}
}
