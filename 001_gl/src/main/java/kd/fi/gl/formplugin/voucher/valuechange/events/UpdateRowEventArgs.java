/*
 * Immutable carrier for a change of one field on one row, holding the edit view, the property key,
 * the row index and the old and new values. AspectPluginProxy.fireOnUpdate uses the property key
 * to pick only the listeners that capture that field.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class UpdateRowEventArgs {
	private final VoucherEditView voucherEditView;
	private final String propKey;
	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;

	public UpdateRowEventArgs(VoucherEditView voucherEditView, String propKey, int rowIndex, Object oldValue, Object newValue) {
		this.voucherEditView = voucherEditView;
		this.propKey = propKey;
		this.rowIndex = rowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public VoucherEditView getVoucherEditView() {
		return voucherEditView;
	}

	public String getPropKey() {
		return propKey;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
