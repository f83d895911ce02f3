/*
 * Handles the voucher posting operation. It adds the check flag and post time to the fields loaded
 * for the operation, registers the posting validator and reports the action "post" to its base
 * class. After the transaction completes, it hands the posted vouchers to real-time book
 * synchronization with the post trigger timing.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.voucher.validate.VoucherPostValidator;

public class VoucherPostOp extends AbstractVoucherServicePlugIn{
	private static final String KEY = "voucher-rule-post";
	
	/**
	 * These fields are added so they are loaded with the vouchers for this operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("ischeck");
		keys.add("posttime");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new VoucherPostValidator());
	}
	
	@Override
	protected String getVoucherAction() {
		return "post";
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the transaction, so synchronization works on vouchers whose posting has
		// already been committed.
		VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.POST);
	}
	
	/**
	 * Returns true when an enabled rule condition exists with exeway "ontime" and strikeopre
	 * "post" that the org can see through the base-data filter.
	 */
	private boolean getVoucherRule(Long orgId) {
		List<QFilter> filters = new ArrayList<QFilter>(4);
  		filters.add(new QFilter("exeway", "=", "ontime"));
  		filters.add(new QFilter("enable", "=", Boolean.TRUE));
  		filters.add(new QFilter("strikeopre", "=", "post"));
  		filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
  		return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
	}
}
