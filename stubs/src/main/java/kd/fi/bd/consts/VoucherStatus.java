// Stand-in for the host platform (its other module, fi.bd): VoucherStatus, written from its callers.
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;

/** Voucher states: A saved, B submitted, C audited, D cancelled. */
public class VoucherStatus {
    /** A voucher can still be changed while it is new, saved or submitted. */
    public static boolean canModify(DynamicObject voucher) {
        String status = voucher.getString("billstatus");
        return status == null || status.isEmpty() || "A".equals(status) || "B".equals(status);
    }
}
