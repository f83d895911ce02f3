/*
 * Holds one row of a multi-select basedata table: its FPKID, the header, entry or sub-entry key it
 * belongs to, and the linked FBASEDATAID.
 */
package kd.fi.gl.formplugin.voucher;

/**
 * 多基础资料数据
 */
class MulBaseData {
	private Object pkId;
	/**
	 * Holds whichever key column was queried, not necessarily FID.
	 */
	private Object fid;
	private Object fBaseDataId;

	MulBaseData(Object pkId, Object fid, Object fBaseDataId) {
		this.pkId = pkId;
		this.fid = fid;
		this.fBaseDataId = fBaseDataId;
	}

	public Object getPkId() {
		return pkId;
	}

	public Object getFid() {
		return fid;
	}

	public Object getfBaseDataId() {
		return fBaseDataId;
	}
}
