/*
 * Puts every entry and interface row into one summary group: both calc overloads return the single
 * shared DefaultSumKey, and identity equality makes all keys equal.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

public class DefaultSumKeyCalc implements ISumKeyCalc<DefaultSumKeyCalc.DefaultSumKey> {

    @Override
    public DefaultSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return DefaultSumKey.INSTANCE;
    }

    @Override
    public DefaultSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return DefaultSumKey.INSTANCE;
    }

    public static class DefaultSumKey implements ISumKey {
        private static final DefaultSumKey INSTANCE = new DefaultSumKey();

        /**
         * The private constructor keeps INSTANCE the only object of this type, which is what lets
         * the inherited identity equals treat every key as the same group.
         */
        private DefaultSumKey() {
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            return "";
        }
    }
}
