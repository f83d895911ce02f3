// Stand-in for the host platform (its other module, fi.bd): TempVoucherCFService, written from its callers.
package kd.fi.bd.service.voucher;

import java.util.Collection;
import java.util.Map;

import kd.bos.standin.CallLog;

/** The staged-voucher index of the other module: not rebuilt, the calls are recorded. */
public class TempVoucherCFService {
    public static void reInit() {
        CallLog.record("TempVoucherCFService.reInit");
    }

    public static void deleteByIds(Long[] voucherIds) {
        CallLog.record("TempVoucherCFService.deleteByIds", (Object) voucherIds);
    }

    public static void updateOrInsert(Collection<?> voucherIds, Map<?, ?> voucherToOrg, Map<?, ?> voucherToCashflow) {
        CallLog.record("TempVoucherCFService.updateOrInsert", voucherIds, voucherToOrg, voucherToCashflow);
    }
}
