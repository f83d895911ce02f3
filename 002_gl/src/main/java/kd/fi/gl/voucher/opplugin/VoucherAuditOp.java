/*
 * Audit operation plugin for vouchers. It adds "errorstatus" to the loaded fields and registers
 * two validators: one for audit conditions and one for check errors. After the parent's
 * post-transaction handling, it triggers real-time book synchronization with the AUDIT timing. A
 * private helper tests whether an organization has any enabled, on-time quality rule that runs at
 * audit.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.voucher.validate.VoucherAuditCheckErrorValidator;
import kd.fi.gl.voucher.validate.VoucherAuditValidator;

/**
 * 凭证审核的操作插件
 *
 */
public class VoucherAuditOp extends AbstractVoucherServicePlugIn {

	private static final String KEY = "voucher-rule-audit";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("errorstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new VoucherAuditValidator());
		e.getValidators().add(new VoucherAuditCheckErrorValidator());
	}

	@Override
	protected String getVoucherAction() {
		return "audit";// 凭证操作类型：审核
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the parent's post-transaction step, using the data entities passed to this
		// event.
		VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.AUDIT);
	}

	/**
	 * 判断是否存在已启用、即时执行并且审核时执行的质量检查规则
	 */
	private boolean getVoucherRule(Long orgId) {

		// The four filters are combined with AND. The base-data filter limits rules to those that
		// orgId can use under base-data control, and exists returns true as soon as one match is
		// found.
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("exeway", "=", "ontime"));
		filters.add(new QFilter("enable", "=", Boolean.TRUE));
		filters.add(new QFilter("strikeopre", "=", "audit"));
		filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
		return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
	}
}
