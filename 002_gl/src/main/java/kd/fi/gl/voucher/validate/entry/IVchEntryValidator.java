/*
 * Contract for per-entry checks in two forms: one takes only the in-memory entry, and the other
 * also takes the row read from the database. Each form has its own isEnable, both true by default.
 * An implementation must write both validate methods but overrides only the enablement it needs.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 凭证分录校验器：对内存中的分录，或对数据库读出的分录行（及其在内存中的分录）校验
 */
public interface IVchEntryValidator {

    default boolean isEnable(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherContext context) {
        return true;
    }

    default boolean isEnable(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherRowWrapper rowEntry, VoucherContext context) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherContext context);

    ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherRowWrapper rowEntry, VoucherContext context);
}
