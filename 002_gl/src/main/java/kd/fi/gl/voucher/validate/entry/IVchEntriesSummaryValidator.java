/*
 * Contract for checks run once per voucher over its whole entry summary; an implementation
 * overrides isEnable to skip a voucher, and otherwise every voucher is checked.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证分录汇总校验器：按整张凭证的分录汇总校验
 */
public interface IVchEntriesSummaryValidator {

    default boolean isEnable(VchExtDataEntityWrapper extEntity, VoucherContext context) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper extEntity, VoucherContext context);
}
