/*
 * Immutable carrier for a voucher load event, holding the edit view and the list of row data
 * entities. The list reference is stored as given, so every listener's onInit works on the
 * caller's list.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class InitRowsEventArgs {
	private final VoucherEditView voucherEditView;
	private final List<RowDataEntity> rowDataEntities;

	public InitRowsEventArgs(VoucherEditView voucherEditView, List<RowDataEntity> rowDataEntities) {
		this.voucherEditView = voucherEditView;
		this.rowDataEntities = rowDataEntities;
	}

	public List<RowDataEntity> getRowDataEntities() {
		return rowDataEntities;
	}

	public VoucherEditView getVoucherEditView() {
		return voucherEditView;
	}
}
