/*
 * Blocks audit of vouchers whose errorstatus is 1 and whose status, read first from the database
 * and then from billstatus, is not yet C.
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
 * 凭证审核校验：被标记为错误的凭证不能审核
 */
public class VoucherAuditCheckErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject v = dataEntity.getDataEntity();
            String status = statusMap.getOrDefault(v.getLong("id"), v.getString("billstatus"));
            // A voucher already at C passes even when flagged. Because equals is called on the
            // literal, a null errorstatus counts as not flagged rather than throwing.
            if ("1".equals(v.getString("errorstatus")) && !"C".equals(status)) {
                addErrorMessage(dataEntity, msg("凭证已被标记为错误，请修正后再审核。", "VoucherAuditCheckErrorValidator_0"));
            }
        }
    }

    private String msg(String text, String key) {
        return ResManager.loadKDString(text, key, GLApp.instance.oppluginModule());
    }
}
