// Stand-in for the host platform (its other module, fi.bd): TempVoucherService, written from its callers.
package kd.fi.bd.service.voucher;

import kd.bos.standin.CallLog;

/** The staged-voucher index of the other module: not rebuilt, the calls are recorded. */
public class TempVoucherService {
    public static void reInit() {
        CallLog.record("TempVoucherService.reInit");
    }

    public static void deleteByIds(Long[] voucherIds) {
        CallLog.record("TempVoucherService.deleteByIds", (Object) voucherIds);
    }

}
