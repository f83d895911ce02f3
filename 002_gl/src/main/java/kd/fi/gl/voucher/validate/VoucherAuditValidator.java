/*
 * Lets audit go ahead only for vouchers whose current status is B, preferring the database status
 * over the in-memory billstatus.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证审核校验：只有已提交（未审核、未作废）的凭证可以审核
 */
public class VoucherAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject v = dataEntity.getDataEntity();
            String status = statusMap.getOrDefault(v.getLong("id"), v.getString("billstatus"));
            if (!"B".equals(status)) {
                // Every status other than B is refused, but C gets its own already-audited
                // message; anything else, null included, gets the generic submitted-only message.
                addErrorMessage(dataEntity, "C".equals(status) ? msg("凭证已审核。", "VoucherAuditValidator_0")
                        : msg("只有已提交的凭证才能审核。", "VoucherAuditValidator_1"));
            }
        }
    }

    private String msg(String text, String key) {
        return ResManager.loadKDString(text, key, GLApp.instance.oppluginModule());
    }
}
