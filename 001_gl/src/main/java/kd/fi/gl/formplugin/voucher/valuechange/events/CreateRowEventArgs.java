/*
 * Immutable carrier for a row-insert event, holding the voucher edit view, the row's data object
 * and its index. AspectPluginProxy.fireOnCreate hands the same instance to each listener's
 * onCreate.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class CreateRowEventArgs {
	private final VoucherEditView voucherEditView;
	private final DynamicObject rowDyn;
	private final int rowIndex;

	public CreateRowEventArgs(VoucherEditView voucherEditView, DynamicObject rowDyn, int rowIndex) {
		this.voucherEditView = voucherEditView;
		this.rowDyn = rowDyn;
		this.rowIndex = rowIndex;
	}

	public VoucherEditView getVoucherEditView() {
		return voucherEditView;
	}

	public DynamicObject getRowDyn() {
		return rowDyn;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
