/*
 * Checks that VoucherList, opened on gl_voucher, reads saved vouchers through its own list data
 * provider. Vouchers are saved with Rows and DataStore, and listData asks the list for a page of
 * rows with the given fields.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 2: the voucher list lists saved vouchers through its own data provider. */
class VoucherListTest {
    @Test
    void listsSavedVouchers() {
        DataStore.reset();
        // Only org 1 has a book of type 7; voucher 0003 of org 2 is not listed.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "billno", "0002", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "billno", "0003", "org", 2L, "booktype", 7L);
        FormHost<VoucherList> h = FormHost.of(VoucherList.class, "gl_voucher");
        h.open();
        // Reads the first page, of up to 50 rows, with id and billno.
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        assertEquals("[0001, 0002]", rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
    }

    /** With an entry column the list shows a row per entry, and counts the same rows. */
    @Test
    void entryColumnListsARowPerEntry() {
        DataStore.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        DynamicObject v = Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L);
        // The entries of 10 and 20 are added after Rows.save, so the voucher is saved again with
        // DataStore.save.
        for (String amount : new String[] {"10", "20"}) v.getDynamicObjectCollection("entries").addNew().set("debitlocal", new BigDecimal(amount));
        DataStore.save(v);
        FormHost<VoucherList> h = FormHost.of(VoucherList.class, "gl_voucher");
        h.open();
        DynamicObjectCollection rows = h.listData("id, billno, entries.debitlocal", 0, 50);
        // An entry field in the select list gives one row per entry, each repeating the voucher's
        // billno.
        assertEquals("[0001 10, 0001 20]", rows.stream().map(r -> r.getString("billno") + " " + r.getBigDecimal("entries.debitlocal").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString());
        // The provider's real count counts those entry rows as well: 2 for one voucher.
        assertEquals(2, ((ListView) h.view()).getListModel().getProvider().getRealCount());
    }
}
