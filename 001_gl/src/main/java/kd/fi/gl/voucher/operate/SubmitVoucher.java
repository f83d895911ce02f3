/*
 * Submits vouchers as the standard submit does, but also splits the batch when
 * VoucherUtil.isEntryCountExceedsThreshold returns true for the operated ids.
 */
package kd.fi.gl.voucher.operate;

import kd.bos.entity.operate.Submit;
import kd.fi.gl.util.VoucherUtil;

public class SubmitVoucher extends Submit {
	@Override
	protected boolean needSplitBatch() {
		return super.needSplitBatch() || VoucherUtil.isEntryCountExceedsThreshold(getOperateIds());
	}
}
