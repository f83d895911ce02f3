/*
 * Shows the trace-business-voucher button only when the org's business-voucher system parameter is
 * on and the source type is 4. When that button is clicked, it opens the business voucher page for
 * the current voucher.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TraceBizVoucherUtil;

public class VoucherEditShowBizVoucher extends AbstractBillPlugIn implements ItemClickListener {

	private static final String TRACE_BIZVOUCHER = "tracebizvoucher";
	private static final String TBSAVE = "tbsave";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[]{ TBSAVE });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setTracevoucherBtnVisible();
	}

	private void setTracevoucherBtnVisible() {
		// Org and source type are read from the bound model, so this runs from afterBindData, once
		// the data is bound.
		Long orgId = (Long) this.getModel().getValue("org_id");
		String sourcetype = (String) this.getModel().getValue("sourcetype");
		Boolean isBizVoucher = GLUtil.getEnableBizVoucherBySysParam(orgId);
		this.getView().setVisible(isBizVoucher && "4".equals(sourcetype), new String[] { TRACE_BIZVOUCHER });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
        if (TRACE_BIZVOUCHER.equals(itemKey) ){
        	Set<Long> glVoucherIds = new HashSet<>(1);
        	// The id set holds only the current voucher's id.
        	glVoucherIds.add((Long) this.getModel().getValue("id"));
			TraceBizVoucherUtil.showBizVoucherPage(this.getView(), glVoucherIds);
		}
	}
}
