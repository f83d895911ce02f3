package kd.fi.gl.balcal.acctpullupbalupdate.param;

import java.io.Serializable;

/**
 * One account master id pair: the old master id and the new one it is pulled up to.
 */
public class MasterIdNewAndOld implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long oldId;
	private Long newId;

	public Long getOldId() {
		return oldId;
	}

	public void setOldId(Long oldId) {
		this.oldId = oldId;
	}

	public Long getNewId() {
		return newId;
	}

	public void setNewId(Long newId) {
		this.newId = newId;
	}
}
