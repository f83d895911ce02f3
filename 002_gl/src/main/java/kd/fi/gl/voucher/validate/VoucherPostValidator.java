/*
 * Allows posting only of vouchers at status C that are not yet posted. The status is taken from
 * the database when available and from billstatus otherwise, and each voucher gets at most one
 * message.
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
 * 凭证过账校验：只有已审核且未过账的凭证可以过账
 */
public class VoucherPostValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject v = dataEntity.getDataEntity();
            // The in-memory billstatus is only a fallback for ids the database lookup did not
            // return.
            String status = statusMap.getOrDefault(v.getLong("id"), v.getString("billstatus"));
            if (!"C".equals(status)) {
                addErrorMessage(dataEntity, msg("只有已审核的凭证才能过账。", "VoucherPostValidator_0"));
            } else if (v.getBoolean("ispost")) {
                addErrorMessage(dataEntity, msg("凭证已过账。", "VoucherPostValidator_1"));
            }
        }
    }

    private String msg(String text, String key) {
        return ResManager.loadKDString(text, key, GLApp.instance.oppluginModule());
    }
}
