/*
 * Returns a new generator for a type. Only CarryOver is handled: VoucherAmort or any other value
 * throws KDBizException, and a null type fails in the switch.
 */
package kd.fi.gl.voucher.carryover.genentry;

import kd.bos.exception.KDBizException;

public class EntryGeneratorFactory {

    public static IEntryGenerator get(EntryGeneratorType type) {
        switch (type) {
            case CarryOver:
                return new CarryOverEntryGeneratorImpl();
            default:
                throw new KDBizException("unsupport bizType");
        }
    }
}
