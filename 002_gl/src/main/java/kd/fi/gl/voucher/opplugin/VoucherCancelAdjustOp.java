/*
 * Cancel-adjust operation. It clears the supplementary cash-flow data from voucher entries. On top
 * of the parent's validators, an inline validator rejects a voucher if it is archived, if its
 * period is closed while the "mdifyhiscfitem" parameter is off, or if GLUtil says its status does
 * not allow cash-flow changes. setCf overrides the parent's hook: it empties every entry's
 * supplementary item, zeroes its amount and sets suppstatus to "a". getFailMessage supplies the
 * parent's failure text.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 取消调整操作，清除凭证分录的补充资料现金流量
 */
public class VoucherCancelAdjustOp extends AbstractVoucherCfAdjustPlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] entities = getDataEntities();

				// 获取有效选择凭证
				Set<Long> vchSet = new HashSet<>(entities.length);
				for (ExtendedDataEntity entity : entities) {
					vchSet.add(entity.getDataEntity().getLong("id"));
				}

				// The first voucher's organization is used for the parameter, the closed-period
				// test and the modify test on every voucher. A selection that mixes organizations
				// is therefore checked against that first organization.
				Long orgId = entities[0].getDataEntity().getLong("org_id");// 取第一张凭证的组织
				boolean mdifyhiscfitem = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);// 是否允许修改结账期间现金流量

				Map<Long, DynamicObject> vchDyns = new HashMap<>(vchSet.size());

				// Book type, period and status are read fresh from the database rather than from
				// the operation's entities.
				DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
						"id,org,booktype,period,billstatus", new QFilter("id", "in", vchSet).toArray());
				for (DynamicObject vch : vouchers) {
					vchDyns.put(vch.getLong("id"), vch);
				}
				
				// Archiving is checked first. An archived voucher gets a single message and skips
				// the other checks, so each voucher gets at most one error.
				Set<Long> archivedVocuher = getArchivedVocuher(vchSet);
				
				Map<Long, Boolean> closePeriods = new HashMap<>(entities.length);
				for (ExtendedDataEntity entity : entities) {
					Long vchId = entity.getDataEntity().getLong("id");
					DynamicObject vchDyn = vchDyns.get(vchId);
					if(archivedVocuher.contains(vchId)){
						addErrorMessage(entity, ResManager.loadKDString(
								"凭证已归档，无法取消调整。",
								"VoucherCancelAdjustOp_0",
								"fi-gl-opplugin"));
						continue;
					}
					if (!mdifyhiscfitem) {// 只有在不允许修改结账期间现金流量的情况下，才需要判断已结账

						// The cache is keyed by period id only. The book type of the first voucher
						// seen in a period decides the result for later vouchers in the same
						// period.
						Boolean isClosePeriod = closePeriods.get(vchDyn.getLong("period"));
						if (isClosePeriod == null) {
							isClosePeriod = GLUtil.isClosePeriod(orgId, vchDyn.getLong("booktype"),
									vchDyn.getLong("period"));
							closePeriods.put(vchDyn.getLong("period"), isClosePeriod);
						}
						if (isClosePeriod) {// 不允许修改结账期间现金流量
							addErrorMessage(entity, ResManager.loadKDString(
									"当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
									"VoucherCancelAdjustOp_1",
									"fi-gl-opplugin"));
							continue;
						}
					}
					// This check runs both when the parameter allows closed-period changes and
					// when the period is open.
					if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, vchDyn.getLong("booktype"),
							vchDyn.getLong("period"), vchDyn.getString("billstatus"))) {
						addErrorMessage(entity, ResManager.loadKDString(
								"“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。",
								"VoucherCfAdjustOp_4",
								"fi-gl-opplugin"));
					}
				}
			}
		});
	}

	@Override
	protected void setCf(DynamicObject[] vouchers) {

		for (DynamicObject voucher : vouchers) {
			DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
			// 去掉所有补充资料
			for (DynamicObject entry : entries) {
				// Each entry loses its supplementary cash-flow item, and its amount is set to zero
				// rather than null.
				entry.set("suppcfitem", null);
				entry.set("suppcfamount", BigDecimal.ZERO);
			}
			voucher.set("suppstatus", "a");
		}
	}

	@Override
	protected String getFailMessage() {
		return ResManager.loadKDString("取消调整失败\n","VoucherCancelAdjustOp_2","fi-gl-opplugin");
	}

}
