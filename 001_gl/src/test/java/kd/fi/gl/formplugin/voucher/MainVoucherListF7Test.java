/*
 * Tests MainVoucherListF7 opened on gl_voucher_f7new with org 1 and target book type 8. Book type
 * 7 (accounttype 1) is the main book and type 8 the other book. Vouchers differing in org, book
 * type and source type are saved, along with a gl_voucher_relation marking voucher 100 as already
 * copied from book 101 into book 102. The list must offer only 0002, and btnok must return the
 * selected id and close.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 14: the main-book voucher picker offers the org's main-book vouchers not yet copied into the book type, and returns the chosen one. */
class MainVoucherListF7Test {
    @Test
    void offersUncopiedMainBookVouchers() {
        Rows.reset();
        Rows.refs("gl_voucher", "booktype", "bd_accountbookstype");
        Rows.refs("gl_accountbook", "bookstype", "bd_accountbookstype");
        Rows.refs("gl_voucher_relation", "srcbook", "gl_accountbook", "destbook", "gl_accountbook");
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1");
        Rows.save("bd_accountbookstype", "id", 8L, "accounttype", "2");
        Rows.save("gl_accountbook", "id", 101L, "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 7L));
        Rows.save("gl_accountbook", "id", 102L, "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 8L));
        // Trace: 100 is excluded by the relation, 110 is kept, 120 has source type 1, 130 is
        // already in book type 8, and 140 belongs to org 2.
        Rows.save("gl_voucher", "id", 100L, "billno", "0001", "org", 1L, "booktype", Rows.ref("bd_accountbookstype", 7L), "sourcetype", "0");
        Rows.save("gl_voucher", "id", 110L, "billno", "0002", "org", 1L, "booktype", Rows.ref("bd_accountbookstype", 7L), "sourcetype", "0");
        Rows.save("gl_voucher", "id", 120L, "billno", "0003", "org", 1L, "booktype", Rows.ref("bd_accountbookstype", 7L), "sourcetype", "1");
        Rows.save("gl_voucher", "id", 130L, "billno", "0004", "org", 1L, "booktype", Rows.ref("bd_accountbookstype", 8L), "sourcetype", "0");
        Rows.save("gl_voucher", "id", 140L, "billno", "0005", "org", 2L, "booktype", Rows.ref("bd_accountbookstype", 7L), "sourcetype", "0");
        Rows.save("gl_voucher_relation", "srcvoucherid", 100L, "destvoucherid", 130L, "srcbook", Rows.ref("gl_accountbook", 101L), "destbook", Rows.ref("gl_accountbook", 102L));
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_voucher_f7new");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("org", 1L);
        sp.setCustomParam("booktype", 8L);
        FormHost<MainVoucherListF7> h = FormHost.of(new MainVoucherListF7(), sp);
        h.open();
        assertEquals("[0002]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
        ((kd.bos.mvc.list.ListView) h.view()).getSelectedRows().add(new ListSelectedRow(110L));
        h.itemClick("toolbarap", "btnok");
        assertEquals(110L, h.view().getReturnData());
        assertTrue(h.view().isClosed());
    }
}
