/*
 * Serializable bean of three boolean merge-difference flags. Each flag stays false until its
 * setter is called, and the class has no logic beyond plain getters and setters.
 */
package kd.fi.gl.common;

import java.io.Serializable;

public class EntryMergeop implements Serializable {

	private static final long serialVersionUID = 1L;

	// 分录摘要不同
	private boolean despdiff = false;

	// 借贷方向不同
	private boolean dcdiff = false;

	// 单价不同
	private boolean pricediff = false;

	public boolean isDespdiff() {
		return despdiff;
	}

	public void setDespdiff(boolean despdiff) {
		this.despdiff = despdiff;
	}

	public boolean isDcdiff() {
		return dcdiff;
	}

	public void setDcdiff(boolean dcdiff) {
		this.dcdiff = dcdiff;
	}

	public boolean isPricediff() {
		return pricediff;
	}

	public void setPricediff(boolean pricediff) {
		this.pricediff = pricediff;
	}

}
