/*
 * Tests VoucherAjustList's filter: three vouchers of org 1 and book type 7 differ only in
 * sourcetype, and the list must show those with a and b but not 1.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 14: the adjustment voucher list shows only the management-book adjustment vouchers (source types a, b). */
class VoucherAjustListTest {
    @Test
    void listsOnlyAdjustmentVouchers() {
        DataStore.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L, "sourcetype", "a");
        Rows.save("gl_voucher", "billno", "0002", "org", 1L, "booktype", 7L, "sourcetype", "1");
        Rows.save("gl_voucher", "billno", "0003", "org", 1L, "booktype", 7L, "sourcetype", "b");
        FormHost<VoucherAjustList> h = FormHost.of(VoucherAjustList.class, "gl_voucher");
        h.open();
        // The expected order follows the order in which the bill numbers were saved.
        assertEquals("[0001, 0003]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
    }
}
