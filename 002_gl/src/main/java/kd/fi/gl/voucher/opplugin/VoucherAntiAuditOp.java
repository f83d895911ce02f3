/*
 * Un-audit operation for vouchers. It loads the audit fields and adds the un-audit validator.
 * Inside the transaction, for organizations whose "syndel" parameter is on, it deletes the
 * synchronized vouchers recorded in gl_voucher_relation for each selected source voucher. A source
 * voucher whose synchronized copy fails to delete is reported and dropped from the data entities
 * before the change log is written, so only the remaining vouchers carry on. After the
 * transaction, the remaining entities are passed to IctRecordUtil for asynchronous handling.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.IctRecordUtil;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.validate.VoucherAntiAuditValidator;

/**
 * 凭证－反审核操作
 *
 */
public class VoucherAntiAuditOp extends AbstractVoucherServicePlugIn {

	private static final String SYNDEL = "syndel";
	private static final Log logger = LogFactory.getLog(VoucherAntiAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("ischeck");
		keys.add("auditor");
		keys.add("auditdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new VoucherAntiAuditValidator());
	}

	@Override
	protected String getVoucherAction() {
		return "antiaudit";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		// id2billNo keeps every selected voucher's number for error messages. map caches the
		// "syndel" parameter per organization, so each organization's parameter is read only once.
		Map<Long, String> id2billNo = new HashMap<>(entities.length);
		Map<Long, Boolean> map = new HashMap<>(16);
		List<Long> ids = new ArrayList<>(entities.length);
		for (DynamicObject entity : entities) {
			Long id = entity.getLong("id");
			Long orgId = entity.getLong("org.id");
			if (!map.containsKey(orgId)) {
				Object obj = GLUtil.getSystemParam(SYNDEL, orgId);
				// A missing parameter counts as false, so that organization's vouchers are not
				// added to ids.
				map.put(orgId, obj != null && (Boolean) obj);
			}
			if (map.get(orgId)) {
				ids.add(id);
			}
			id2billNo.put(entity.getLong("id"), entity.getString("billno"));
		}

		// Only source vouchers whose organization has synchronized deletion enabled are looked up
		// in the relation table.
		if (!ids.isEmpty()) {
			DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation", "destvoucherid, srcvoucherid",
					new QFilter("srcvoucherid", "in", ids).toArray());
			Map<Long, Long> src2destMap = new HashMap<>();
			dyns.forEach(synVchDyn -> {
				// The key is the synchronized (destination) voucher id and the value is its source
				// id. If a destination appears twice, the last source read wins.
				Long l = src2destMap.put(synVchDyn.getLong("destvoucherid"), synVchDyn.getLong("srcvoucherid"));
			});
			if (!src2destMap.isEmpty()) {
				// Destination vouchers are removed through the standard "delete" operation, so
				// that operation's own validators apply. Relation rows are then removed only for
				// destinations that were actually deleted.
				OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher",
						src2destMap.keySet().toArray(new Long[0]), OperateOption.create());
				DeleteServiceHelper.delete("gl_voucher_relation",
						new QFilter("destvoucherid", "in", result.getSuccessPkIds()).toArray());
				Set<Long> failedSrcVchSet = new HashSet<>();
				// Each failure on a destination is mapped back to its source voucher. It is
				// rewrapped as an error on that source, carrying the source's bill number and the
				// original message.
				result.getAllErrorOrValidateInfo().stream().map(operateInfo -> {
					Long errorPK = src2destMap.get(operateInfo.getPkValue());
					String errorBillNo = id2billNo.get(errorPK);
					OperateErrorInfo synDelError = new OperateErrorInfo("ERROR_VCH_SYN_DEL", ErrorLevel.Error, errorPK);
					synDelError.setPkValue(errorPK);
					synDelError.setMessage(String.format(ResManager.loadKDString("%1$s：同步删除协同凭证失败，%2$s", "VoucherAntiAuditOp_0", "fi-gl-opplugin"),
							errorBillNo, operateInfo.getMessage()));
					return synDelError;
				}).forEach(error -> {
					getOperationResult().addErrorInfo(error);
					failedSrcVchSet.add((Long) error.getPkValue());
				});

				// Example: sources 1 and 2 have destinations 11 and 12, and deleting 12 fails. An
				// error is recorded on 2, and the entities shrink to just voucher 1.
				if (!failedSrcVchSet.isEmpty()) {
					e.setDataEntities(Arrays.stream(e.getDataEntities())
							.filter(srcVchEntity -> !failedSrcVchSet.contains(srcVchEntity.getPkValue()))
							.toArray(DynamicObject[]::new));
				}
			}
		}

		// The change log runs after the filtering, so vouchers dropped for a failed synchronized
		// delete are not logged as un-audited.
		VoucherCountHelper.createChangeLog(e.getDataEntities(), getVoucherAction(), true);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		IctRecordUtil.asyncIctRecordHandle(e.getDataEntities());
	}

}
