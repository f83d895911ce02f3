/*
 * Checks only vouchers flagged isreverse. Each is passed to VoucherAgainst.saveValidator with
 * false, and any non-blank text returned becomes that voucher's error; other vouchers pass
 * untouched.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.common.VoucherAgainst;

/**
 * 冲销凭证提交校验：按原凭证校验冲销凭证
 */
public class ReverseVoucherSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            if (voucher.getBoolean("isreverse")) {
                String msg = VoucherAgainst.saveValidator(voucher, false);
                // Null or whitespace-only text means no error.
                if (msg != null && !msg.trim().isEmpty()) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
