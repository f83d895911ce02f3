package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 2: the voucher list lists saved vouchers through its own data provider. */
class VoucherListTest {
    @Test
    void listsSavedVouchers() {
        DataStore.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "billno", "0002", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "billno", "0003", "org", 2L, "booktype", 7L);
        FormHost<VoucherList> h = FormHost.of(VoucherList.class, "gl_voucher");
        h.open();
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        assertEquals("[0001, 0002]", rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
    }
}
